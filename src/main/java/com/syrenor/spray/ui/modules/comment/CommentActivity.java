/*
 * Hosts the comment screen for one room. On creation it checks the signed-in user and then either
 * shows a CommentFragment for the room id taken from the intent, opens the user profile, or opens
 * login. Events from the app's event bus, handled in onEvent, can open a chat, show the list of
 * joined users, start a private chat, or close this screen and post a join event a second later. A
 * later intent with a new room id reuses the same fragment. Back presses are first held back while
 * the fragment says it cannot go back.
 */
package com.syrenor.spray.ui.modules.comment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.syrenor.spray.R;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.ActivityWithMessage;
import com.syrenor.spray.ui.modules.userjoined.UserJoinedFragment;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.subjects.PublishSubject;

@ContentView(R.layout.activity_comment)
public class CommentActivity extends ActivityWithMessage {

  @InjectView(R.id.progressBar) private ProgressBar progressBar;

  @Inject protected CurrentUser currentUser;
  @Inject private ChatSync chatSync;

  private PublishSubject<Boolean> openChatSubject;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The signed-in check comes first; the availability check and the fragment setup only run once
    // a current user exists.
    if (currentUser.get() != null) {
      if (Utils.isCurrentUserAvailable()) {
        // A zero room id leaves the screen empty, because setCurrentFragment ignores it.
        long roomId = RoomUtils.getRoomIdFromIntent(getIntent());
        setCurrentFragment(roomId);
      } else {
        Utils.openUserProfile(this);
      }
    } else {
      Utils.openLoginActivity(this);
    }
  }

  @SuppressWarnings("unchecked")
  @Override public void onEvent(BaseEvent event) {
    // The parent handler runs first, so event types not listed here still get its default
    // handling.
    super.onEvent(event);
    switch (event.getTypeOfEvent()) {
      case 4:
        Utils.openChat(event.getRoom(),this);
        break;
      case 26:
        showPeopleJoinedFragment(event.getUserList());
        break;
      case 27:
        goPrivate(event.getSelectedUser());
        break;
      case 20:
        finish();

        // The new event of type 15 carries the same room as the incoming event, so the follow-up
        // action applies to that room.
        final BaseEvent joinGroupEvent = new BaseEvent.BaseEventBuilder(15).room(event.getRoom()).build();

        Runnable runnable = () -> EventBusProvider.getInstance().post(joinGroupEvent);

        Handler handler = new Handler();
        // The Handler is bound to the thread that built it, here the main thread, and the
        // one-second delay posts the event only after this activity has been asked to finish.
        handler.postDelayed(runnable, 1000);
        break;

    }
  }

  private void goPrivate(User user) {
    List<User> selectedUsers = new ArrayList<>();
    selectedUsers.add(user);
    // Always passes a one-user list; the current user is read by blocking until currentUser.get()
    // emits its first value.
    RoomUtils.findOrCreateChat(Collections.singletonList(user),
                               currentUser.get().toBlocking().first(),
                               chatSync,
                               openChatSubject);
  }

  private void showPeopleJoinedFragment(List<User> users) {
    if (users != null) {
      UserJoinedFragment peopleJoinedFragment = new UserJoinedFragment();
      peopleJoinedFragment.setUserList(users);
      // Added to the back stack so a back press returns to the comment fragment instead of leaving
      // the activity.
      getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, peopleJoinedFragment).addToBackStack("").commit();
    }
  }

  private void setCurrentFragment(long roomId) {
    // The fragment is created once and reused, so a new intent only swaps its room id.
    if (messageFragment == null) messageFragment = new CommentFragment();

    // A room id of zero, as when the extra is missing, leaves the current fragment and the
    // progress bar unchanged.
    if (roomId != 0) {
      progressBar.setVisibility(View.VISIBLE);
      messageFragment.setRoomId(roomId);
      if (!messageFragment.isVisible()) {
        // commitAllowingStateLoss lets this run from onNewIntent even after the activity state was
        // saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, messageFragment).commitAllowingStateLoss();
      }
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    // Reads the "roomId" extra directly, defaulting to 0, which setCurrentFragment then ignores.
    long roomId = intent.getLongExtra("roomId", 0);
    setCurrentFragment(roomId);
  }

  @Override public void onBackPressed() {
    // A back press is swallowed only when the fragment is visible and canGetBack() returns false.
    // In every other case, a root task opens the inbox so the user does not leave the app, and
    // otherwise the default back runs.
    if (!(messageFragment != null && messageFragment.isVisible() && !messageFragment.canGetBack())) {
      if (isTaskRoot()) {
        Utils.openInbox(CommentActivity.this);
      } else {
        super.onBackPressed();
      }
    }
  }
}
