/*
 * Hosts the group management screen, in which a manage fragment sits in one container and a friend
 * picker is pushed over it when members are chosen. After recreation, onCreate reuses the
 * fragments that the fragment manager finds by tag, and builds new ones otherwise, then configures
 * both from the intent extras. The manage fragment calls openGroupUsersList to show the picker.
 * The picker reports its saved selection back through userListAdd, which hands it to the manage
 * fragment.
 */
package com.syrenor.spray.ui.modules.group;

import android.os.Bundle;

import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.friends.FriendsFragment;
import com.syrenor.spray.ui.modules.friends.SelectableUser;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.RoomUtils;

import java.util.List;

public class GroupActivity extends BaseActivity implements FriendsFragment.OnSelectedUsersSaveListener {
    private ManageGroupFragment manageGroupFragment;
    private FriendsFragment friendsFragment;

    @Override
    protected void onCreate(Bundle slideOut) {
        super.onCreate(slideOut);

        setContentView(R.layout.activity_group);
        manageGroupFragment = (ManageGroupFragment) getSupportFragmentManager().findFragmentByTag("manage_group");
        if (manageGroupFragment == null) {
            manageGroupFragment = new ManageGroupFragment();
        }
        friendsFragment = (FriendsFragment) getSupportFragmentManager().findFragmentByTag("friends_list");
        if (friendsFragment == null) {
            friendsFragment = new FriendsFragment();
        }
        // With extras, an existing room opens in the mode the extras give, and the picker accepts
        // a single selection. Without extras the screen starts in mode 1 (create), and the picker
        // needs at least two selections.
        if (getIntent() != null && getIntent().getExtras() != null) {
            int openMode = getIntent().getExtras().getInt("manage_group_mode");
            manageGroupFragment.setViewMode(openMode);
            manageGroupFragment.setRoomId(getIntent().getExtras().getLong("manage_room"));
            friendsFragment.setMinSelectedUsers(1);
        } else {
            friendsFragment.setMinSelectedUsers(2);
            manageGroupFragment.setViewMode(1);
        }
        friendsFragment.setViewMode(1);
        friendsFragment.setOnSelectedUsersSaveListener(this);
        // A non-null saved state means the fragment manager restores the manage fragment itself,
        // so adding it again would stack a second copy.
        if (slideOut == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_container, manageGroupFragment, "manage_group").commit();
        }
    }

    public void openGroupUsersList(List<User> addedUsersList,
                                   List<User> usersBelongToRoomList) {
        friendsFragment.setSelectedUsersList(addedUsersList, usersBelongToRoomList);
        // The back stack entry lets back press remove the picker and return to the manage fragment
        // instead of closing the screen.
        getSupportFragmentManager().beginTransaction().add(R.id.content_container, friendsFragment, "friends_list").
                addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // While the picker is showing, back only pops it. With an empty back stack the activity
        // closes normally.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void userListAdd(List<SelectableUser> usersList) {
        manageGroupFragment.setUsers(usersList);
    }
    
    @Override
    public void onEvent(BaseEvent e) {
        super.onEvent(e);
        // Only event type 24 gets extra handling here; every other type goes through the base
        // handler alone.
        switch (e.getTypeOfEvent()) {
            case 24:
                RoomUtils.sendRoomEventAndCloseActivity(this, e.getRoom(), e.getTypeOfEvent());
                break;
        }
    }
}
