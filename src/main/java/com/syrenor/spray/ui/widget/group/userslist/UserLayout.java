/*
 * Tells the recycling list adapter how to show User items: which row layout to inflate, how to
 * wrap an inflated row in a UserItemHolder, and that it claims only objects that are User
 * instances.
 */
package com.syrenor.spray.ui.widget.group.userslist;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class UserLayout implements RecyclingListAdapter.Layout<User> {

    @Override
    public int getLayoutId() {
        return R.layout.view_user_item;
    }

    @Override
    public ListItemViewHolder<User> getViewHolder(View view) {
        return new UserItemHolder(view);
    }

    @Override
    public boolean isHandled(Object o) {
        return o instanceof User;
    }
}
