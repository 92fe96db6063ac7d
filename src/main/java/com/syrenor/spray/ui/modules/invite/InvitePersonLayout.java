/*
 * Tells the recycling list adapter that ContactUser items use the invite row layout and are bound
 * by an InvitePersonViewHolder.
 */
package com.syrenor.spray.ui.modules.invite;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class InvitePersonLayout implements RecyclingListAdapter.Layout<ContactUser> {
    @Override
    public int getLayoutId() {
        return R.layout.list_item_invite_person;
    }

    @Override
    public ListItemViewHolder<ContactUser> getViewHolder(final View view) {
        return new InvitePersonViewHolder(view);
    }

    @Override
    public boolean isHandled(final Object item) {
        // Only ContactUser instances are claimed; the adapter can send other item types to other
        // layouts.
        return item instanceof ContactUser;
    }
}
