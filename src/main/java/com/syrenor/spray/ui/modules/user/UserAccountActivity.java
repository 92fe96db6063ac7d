/*
 * Shows a UserFragment for the user id in the launching intent, and routes events by numeric type
 * code to chat, profile editing, room deletion, room hiding or openSpray.
 */
package com.syrenor.spray.ui.modules.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.util.BaseEvent;

public class UserAccountActivity extends BaseActivity {

	private UserFragment userAccountFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_user_account);

		Intent intent = getIntent();
		// A missing extra gives 0, which is still passed to the fragment.
		long userId = intent.getLongExtra("userId", 0);

		showUserDetails(userId);
	}

	private void showUserDetails(long userId) {
		userAccountFragment = new UserFragment();
		userAccountFragment.setUserId(userId);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_user_account_fl_content, userAccountFragment).commit();
	}

	@Override
	public void onEvent(BaseEvent event) {
		// The base handler runs first for every event; codes not listed below are handled only
		// there.
		super.onEvent(event);

		switch (event.getTypeOfEvent()) {
			case 4:
				openChat(event.getRoom());
				break;
			case 21:
				Intent editProfileActivity = new Intent(UserAccountActivity.this, EditProfileActivity.class);
				// Started with request code 1, so its result comes back through onActivityResult.
				startActivityForResult(editProfileActivity, 1);
				break;
            case 15:
                Room roomToDelete = event.getRoom();
                // Both the fragment and the room are checked before delegating, so an event
                // without a room is ignored.
                if (userAccountFragment != null && roomToDelete != null) {
                    userAccountFragment.deleteRoom(roomToDelete);
                }
                break;
            case 16:
                Room roomToHide = event.getRoom();
                if (userAccountFragment != null && roomToHide != null) {
                    userAccountFragment.hideRoom(roomToHide);
                }
                break;
            case 17:
                openSpray(event.getRoom());
                break;
        }
	}

	private void openChat(Room room) {
		Intent intent = new Intent(this, ChatActivity.class);
		// The chat screen receives only the room id, under "roomId"; the room must not be null
		// here.
		intent.putExtra("roomId", room.getId());
		startActivity(intent);
	}
}
