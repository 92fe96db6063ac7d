/*
 * Plugs contact rows into RecyclingListAdapter: isHandled accepts only CustomContact models, and
 * for them this supplies the item_contact layout id and wraps each inflated row in a
 * ContactItemViewHolder.
 */
package com.syrenor.spray.ui.modules.maintabs.contacts;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.api.CustomContact;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class ContactsLayout implements RecyclingListAdapter.Layout {
    @Override
    public int getLayoutId() {
        return R.layout.item_contact;
    }

    @Override
    public ListItemViewHolder getViewHolder(View v) {
        return new ContactItemViewHolder(v);
    }

    @Override
    public boolean isHandled(Object model) {
        return (model instanceof CustomContact);
    }
}
