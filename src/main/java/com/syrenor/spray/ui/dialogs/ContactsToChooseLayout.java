/*
 * Supplies the contact-card row layout for a RecyclingListAdapter and wraps each inflated row in a
 * ChipsItemViewHolder. It accepts only SelectedUser instances, a type that declares no members.
 */
package com.syrenor.spray.ui.dialogs;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.chips.ChipsItemViewHolder;

public class ContactsToChooseLayout implements RecyclingListAdapter.Layout{

    @Override
    public int getLayoutId() {
        return R.layout.listitem_contact_card;
    }

    @Override
    public ListItemViewHolder<?> getViewHolder(View layout) {
        return new ChipsItemViewHolder(layout);
    }

    @Override
    public boolean isHandled(Object object) {
        return object instanceof SelectedUser;
    }
}
