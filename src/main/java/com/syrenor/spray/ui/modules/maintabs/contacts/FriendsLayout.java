/*
 * Plugs friend rows into RecyclingListAdapter: isHandled accepts only UserParse models, and for
 * them this supplies the item_friend layout id and wraps each inflated row in a
 * FriendItemViewHolder.
 */
package com.syrenor.spray.ui.modules.maintabs.contacts;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class FriendsLayout implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.item_friend;
    }

    @Override
    public ListItemViewHolder getViewHolder(View v) {
        return new FriendItemViewHolder(v);
    }

    @Override
    public boolean isHandled(Object model) {
        return (model instanceof UserParse);
    }
}
