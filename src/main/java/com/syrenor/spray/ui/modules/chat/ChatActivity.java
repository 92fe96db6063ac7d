/*
 * Hosts one ChatFragment for a room taken from the launch intent, after checking that a user is
 * signed in and has an available profile; otherwise it redirects to the profile or login screen. A
 * new intent replaces the fragment with one for the new room id. Back presses are first offered to
 * the visible fragment, and when this activity is the task root they open the inbox instead of
 * finishing. onEvent passes each event to the parent class, then handles it by type: deleting a
 * room, zooming a view, sending a room event and closing, or opening another chat.
 */
package com.syrenor.spray.ui.modules.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.database.models.ParcelableContactUser;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.ui.modules.ActivityWithMessage;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.Utils;

import java.util.ArrayList;

public class ChatActivity extends ActivityWithMessage {

    /**
     * Read from the launch extra, so it is null when the intent has none; it is handed unchanged
     * to every fragment this activity creates.
     */
    private ArrayList<ParcelableContactUser> contactUserList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_chat_holder);
        contactUserList = getIntent().getParcelableArrayListExtra("ParcelableContactUser");
        if (UserParse.getCurrentUser() != null) {
            if (Utils.isCurrentUserAvailable()) {
                long roomId = RoomUtils.getRoomIdFromIntent(getIntent());
                openFragment(roomId);
            } else {
                Utils.openUserProfile(this);
            }
        } else {
            // In both redirect branches no fragment is created, and this activity is not finished
            // here.
            Utils.openLoginActivity(this);
        }
    }

    private void openFragment(long roomId) {
        // messageFragment is inherited from ActivityWithMessage; reassigning it here means
        // onBackPressed and zoomView act on the newest fragment.
        messageFragment = new ChatFragment();
        messageFragment.setRoomId(roomId);
        messageFragment.setContactUserList(contactUserList);
        // replace drops any earlier chat fragment in the container; commitAllowingStateLoss lets
        // this also run from onNewIntent after state has been saved, at the cost of losing the
        // change if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, messageFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing roomId extra yields 0, and a fragment is still opened with that id.
        long roomId = intent.getLongExtra("roomId", 0);
        openFragment(roomId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (messageFragment != null) {
            // The fragment can block back only while it is visible; canGetBack returning false
            // consumes the press.
            if (messageFragment.isVisible()) {
                if (!messageFragment.canGetBack()) {
                    return;
                }
            }
        }
        // As the task root, back opens the inbox; otherwise normal back handling applies.
        if (isTaskRoot()) {
            Utils.openInbox(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onEvent(BaseEvent e) {
        super.onEvent(e);
        // Types not listed here get only the parent's handling.
        switch (e.getTypeOfEvent()) {
            case 20:
                RoomUtils.deleteRoomAndCloseActivity(this, e.getRoom());
                break;
            case 6:
                zoomView(e.getViewToZoom());
                break;
            case 24:
                RoomUtils.sendRoomEventAndCloseActivity(this, e.getRoom(), e.getTypeOfEvent());
                break;
            case 4:
                // Starts a new ChatActivity with the room's id as the roomId extra.
                openChat(e.getRoom());
                break;

        }
    }

    private void zoomView(View view) {
        // The cast relies on messageFragment being a ChatFragment, which holds for every fragment
        // openFragment assigns.
        if (messageFragment != null && view != null) {
            ((ChatFragment) messageFragment).zoomPicture(view);
        }
    }

    private void openChat(Room room) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("roomId", room.getId());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
