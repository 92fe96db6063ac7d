/*
 * Supplies the row layout and view holders for users in RecyclingListAdapter, accepting only User
 * items and giving each holder the signed-in user.
 */
package com.syrenor.spray.ui.modules.userjoined;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.google.inject.Inject;

public class UserJoinedLayout implements RecyclingListAdapter.Layout<User> {

    private CurrentUser currentUser;

    @Inject
    public UserJoinedLayout(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_view_item_user_joined;
    }

    @Override
    public ListItemViewHolder<User> getViewHolder(View view) {
        // Blocks the calling thread until CurrentUser emits, each time a holder is created, and
        // takes the first value; an empty stream makes first() throw.
        return new UserJoinedViewHolder(view, currentUser.get().toBlocking().first());
    }

    @Override
    public boolean isHandled(Object item) {
        return item instanceof User;
    }
}
