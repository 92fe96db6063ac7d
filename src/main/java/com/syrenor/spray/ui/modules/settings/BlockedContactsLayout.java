/*
 * Row layout for User items in the blocked contacts list, inflating the contact view and wrapping
 * it in BlockedItemViewHolder.
 */
package com.syrenor.spray.ui.modules.settings;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class BlockedContactsLayout implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.item_settings_blocked_contact;
    }

    @Override
    public ListItemViewHolder<?> getViewHolder(View v) {
        return new BlockedItemViewHolder(v);
    }

    @Override
    public boolean isHandled(Object item) {
        // Accepts any User, so every user placed in the adapter is shown with this row.
        return item instanceof User;
    }
}
