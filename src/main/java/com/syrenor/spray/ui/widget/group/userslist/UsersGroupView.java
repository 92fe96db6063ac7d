/*
 * Lists users in a horizontal row by giving GroupView two things: an adapter that sorts users by
 * display name, and a horizontal linear layout manager. The row layout comes from the injected
 * UserLayout.
 */
package com.syrenor.spray.ui.widget.group.userslist;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.group.GroupView;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.Comparator;

public class UsersGroupView extends GroupView {

    @Inject
    private UserLayout userLayout;

    public UsersGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UsersGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsersGroupView(Context context) {
        super(context);
    }

    @Override
    protected RecyclingListAdapter getAdapter() {
        return new RecyclingListAdapter(new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                // The casts assume every item the adapter compares is a User.
                User user1 = (User) lhs;
                User user2 = (User) rhs;

                // Display names are compared first, with ties broken by id, so two users named the
                // same still get a fixed order. For example, two users both called "Ann" are
                // ordered by Utils.compare on their ids.
                int displayNameComparison = user1.getDisplayName().compareTo(user2.getDisplayName());
                if (displayNameComparison == 0) {
                    displayNameComparison = Utils.compare(user1.getId(), user2.getId());
                }

                return displayNameComparison;
            }
        }, userLayout);
    }

    @Override
    protected LinearLayoutManager getLayoutManager() {
        // The final false means the order is not reversed, so the first sorted user appears at the
        // start of the row.
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }
}
