/*
 * Shows one spray with its comment thread. On each resume it clears the list, loads the spray by
 * roomId, and puts it in as the first adapter row. It then loads messages, and these come back
 * through appendMessages as ChatItem rows kept in send-date order by the adapter comparator. A
 * compact copy of the spray slides in once the top row has mostly scrolled away. The top bar's
 * left button opens a popup to share, like, delete, hide or report the spray. messageSync is
 * switched on and off from the latest network and resumed states.
 */
package com.syrenor.spray.ui.modules.comment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.syrenor.spray.IsNetworkAvailable;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.SprayInteractionSync;
import com.syrenor.spray.business.sync.SpraySync;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.daos.SprayInteractionDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.ConversationFragment;
import com.syrenor.spray.ui.modules.chat.ChatItem;
import com.syrenor.spray.ui.modules.chat.ChatLayout;
import com.syrenor.spray.ui.modules.detailviews.SprayCommentLayout;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.sprayview.CompactSprayView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.And;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.ShareManager;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.subjects.BehaviorSubject;

public class CommentFragment extends ConversationFragment implements View.OnClickListener {

  @Inject private SpraySync spraySync;
  @Inject private SprayInteractionSync sprayInteractionSync;
  @IsNetworkAvailable @Inject private BehaviorSubject<Boolean> isNetworkAvailable;

  @Inject private ChatLayout commentLayout;
  @Inject private SprayCommentLayout sprayLayout;

  @Inject private SprayDao sprayDao;
  @Inject private SprayInteractionDao sprayInteractionDao;
  private Subscription currentRoomSubscription;

  private CustomTopBarView topBar;
  private CompactSprayView compactSprayView;
  private SprayAdapterItem roomAdapterItem;

  private int compactSprayViewHeight = -1;
  private boolean isHeaderVisible;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each change of either the network flag or the resumed flag re-emits their latest pair
    // combined with And. bindToLifecycle ends the stream with the fragment.
    Observable<Boolean> resumeAndNetworkAvailable =
         bindToLifecycle(Observable.combineLatest(isNetworkAvailable, isResumed, new And()));
    resumeAndNetworkAvailable.subscribe(new SafeAction<>(messageSync::setActive));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_comment, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    topBar = (CustomTopBarView) view.findViewById(R.id.topBar);
    topBar.setCustomTopBarListener(new CustomTopBarListener() {
      // Goes through the activity's back handling, so CommentActivity's canGetBack and inbox rules
      // apply here too.
      @Override public void onRightButtonClick(CustomButton button) {
        getActivity().onBackPressed();
      }

      @Override public void onLeftButtonClick(CustomButton button) {
        super.onLeftButtonClick(button);
        showOptions(button);
      }
    });

    prepareRecyclerView(view);

    // The bottom input view may be missing from this layout, hence the null check before setting
    // the comment hint.
    if (conversationMessageBottomView != null) {
      conversationMessageBottomView.setHintMessage(R.string.roomdetails_add_comment_message);
    }

    compactSprayView = (CompactSprayView) view.findViewById(R.id.compactSprayView);
    // Before the first layout pass this is usually 0. The layout listener below then records the
    // first positive height and hides the view, so it starts hidden and its real height becomes
    // the threshold used by the scroll listener.
    compactSprayViewHeight = compactSprayView.getHeight();

    compactSprayView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        // The listener stays registered and fires on every layout, but this guard makes it act
        // only until a positive height has been recorded.
        if (compactSprayViewHeight <= 0) {
          compactSprayViewHeight = compactSprayView.getHeight();
          compactSprayView.setVisibility(View.GONE);
        }
    });
  }

  /**
   * Requires roomAdapterItem to be set; showOptions checks this first. If the spray's own message
   * was sent by the current user, the creator menu is used. Otherwise the stored interaction is
   * read by blocking on the DAO's first emission, and a liked spray gets the menu without the like
   * item.
   */
  int getMenuId() {
    int menuRef;
    Spray spray = roomAdapterItem.getRoom();
    if (spray.syreNorMessage() != null && spray.syreNorMessage().getSender().equals(currentUser)) {
      menuRef = R.menu.menu_creator_hidden;
    } else {
      SprayInteraction join = sprayInteractionDao.findBySprayAndUser((Spray) currentRoom, currentUser).toBlocking().first();
      if (join != null && join.isLiked()) {
        menuRef = R.menu.menu_room_without_report_and_like;
      } else {
        menuRef = R.menu.menu_room_without_report;
      }
    }
    return menuRef;
  }

  private void showOptions(View view) {
    // The menu needs a loaded spray; before loadRoom delivers one, the button does nothing.
    if (roomAdapterItem == null) return;
    if (roomAdapterItem.getRoom() == null) return;
    PopupMenu popup = new PopupMenu(getContext(), view);

    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(getMenuId(), popup.getMenu());
    popup.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.menu_item_share:
          Spray spray = roomAdapterItem.getRoom();
          Message message = spray.syreNorMessage();

          // A spray with no message is shared with empty text, together with its server id.
          ShareManager.shareSpray(message != null ? message.getText() : "", spray.getServerId(), getContext());

          break;
        case R.id.menu_item_like:
          // A like both joins the spray and sends an interaction message of type 4 for the room.
          sprayInteractionSync.joinSpray((Spray) currentRoom, currentUser, getContext());
          messageSync.sendInteractionMessage(currentRoom, currentUser, 4);
          break;
        case R.id.menu_item_delete:
          sprayInteractionSync.deleteSpray((Spray) currentRoom, currentUser);
          // The screen closes right after the delete request is issued, without waiting for its
          // result.
          getActivity().finish();
          break;
        case R.id.menu_item_report_profile:
          hideSprayFromProfile();
          break;
        case R.id.menu_item_report:
          // Reporting only happens when the spray has a known creator.
          if (roomAdapterItem.getRoom().getCreator() != null) {
            UserUtils.reportUser(userReportApi, roomAdapterItem.getRoom().getCreator(), this);
          }
          break;
        default:
          break;
      }
      // Returning true marks every click as handled, including ids not matched above.
      return true;
    });
    popup.show();
  }

  /**
   * The local hidden flag is set and saved only after the server call emits, so a failed call
   * leaves the local copy unchanged.
   */
  private void hideSprayFromProfile() {
    final Spray sprayToSave = (Spray) currentRoom;
    spraySync.setRoomAsHide(sprayToSave)
             .subscribe(new OnNextSubscriber<Void>() {
               @Override public void next(Void result) {
                 sprayToSave.setIsHiddenInProfile(true);
                 sprayDao.save(sprayToSave);
                 // The result can arrive after the fragment has detached or the activity is
                 // already closing, so both are checked before finishing.
                 if (getActivity() != null && !getActivity().isFinishing()) {
                   getActivity().finish();
                 }
               }
             });
  }

  private void prepareRecyclerView(View mainView) {
    layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setRecycleChildrenOnDetach(true);

    // RoomAdapterItem rows sort ahead of everything. Rows with no message or no send date sort
    // after dated rows, and the rest go in ascending send date. For example, a comment sent at
    // 10:00 sorts above one sent at 10:05.
    adapter = new RecyclingListAdapter(
         (lhs, rhs) -> {
           if (lhs instanceof RoomAdapterItem) return -1;
           if (rhs instanceof RoomAdapterItem) return 1;
           Message lhsMessage = null;
           Message rhsMessage = null;
           if (lhs instanceof ChatItem) {
             lhsMessage = ((ChatItem) lhs).getCurrentMessage();
           }
           if (rhs instanceof ChatItem) {
             rhsMessage = ((ChatItem) rhs).getCurrentMessage();
           }
           if (lhsMessage == null || lhsMessage.getSendDate() == null) return 1;
           if (rhsMessage == null || rhsMessage.getSendDate() == null) return -1;
           return lhsMessage.getSendDate().compareTo(rhsMessage.getSendDate());
         },
         commentLayout,
         sprayLayout
    );

    adapter.setClickListener(this);

    recyclerView = (RecyclerView) mainView.findViewById(R.id.messagesRecyclerView);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addOnScrollListener(new CommentEndlessScrollListener());
    // Keeps up to 20 off-screen rows bound, so short scrolls back do not rebind them.
    recyclerView.setItemViewCacheSize(20);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Keeps the adapter item and currentRoom pointing at the same spray.
   */
  public void setModel(SprayAdapterItem roomModel) {
    this.roomAdapterItem = roomModel;
    currentRoom = roomModel.getRoom();
  }

  private void clearModel() {
    this.roomAdapterItem = null;
    currentRoom = null;
    if (adapter != null) {
      adapter.clear();
    }
  }

  /**
   * Sending a comment marks the spray as interacted by the current user.
   */
  @Override protected void onSendingAction() {
    sprayInteractionDao.setSprayAsInteracted((Spray) currentRoom, currentUser);
  }

  private void cancelNotification(String roomServerId) {
    if (getActivity() != null) {
      Utils.cancelNotification(getActivity(), roomServerId, Utils.NOTIFICATIONS_TYPE_MESSAGES, notificationDao);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Reloads the spray on every resume, so changes made elsewhere show up when the user returns.
    loadRoom();
    boolean isRoomFromSprayTeam = UserUtils.isRoomBelongToSprayTeam(currentRoom, getContext());
    // Spray team rooms skip the loading indicator; loadRoom also hides their comment input.
    if (isRoomFromSprayTeam) loadingProgress.setVisibility(View.GONE);
  }

  ///////////////////////////////////////
  // DATA
  ///////////////////////////////////////

  private void refreshAdapterWithData() {
    // The load callback may run off the main thread, and adapter changes must happen on it.
    // Clearing and then adding only the spray row drops the old comments, which loadMessages then
    // adds again.
    getActivity().runOnUiThread(() -> {
        adapter.clear();
        adapter.add(roomAdapterItem);
    });
  }

  private void loadRoom() {
    // Clearing first means the menu and send actions see no room until the new load arrives.
    clearModel();

    // Cancelling the previous load makes sure only the latest resume writes the model.
    if (currentRoomSubscription != null) {
      currentRoomSubscription.unsubscribe();
    }

    // first() takes one emission from the DAO, so later database changes do not reload the screen
    // until the next resume.
    currentRoomSubscription = bindToLifecycle(sprayDao.load(roomId)
                                      .first())
                                      .subscribe(new OnNextSubscriber<Spray>() {
                                        @Override public void next(final Spray spray) {
                                          messageSync.setRefreshedRoom(spray);
                                          currentRoom = spray;

                                          // Notifications are cancelled by the spray's local id as
                                          // a string.
                                          cancelNotification(String.valueOf(spray.getId()));

                                          setModel(new SprayAdapterItem(spray, null, false));
                                          // The cell type depends only on whether the current user
                                          // sent the spray: 2 if so, 1 if not.
                                          if (roomAdapterItem.getRoom().getSender().equals(currentUser)) {
                                            roomAdapterItem.setViewCellType(2);
                                          } else {
                                            roomAdapterItem.setViewCellType(1);
                                          }

                                          refreshAdapterWithData();

                                          // Publishes the server id of the spray now on screen.
                                          roomShown.onNext(roomAdapterItem.getRoom().getServerId());

                                          if (compactSprayView != null) {
                                            compactSprayView.setModel(roomAdapterItem);
                                          }
                                          boolean isRoomFromSprayTeam = UserUtils.isRoomBelongToSprayTeam(currentRoom, getContext());
                                          conversationMessageBottomView.setVisibility(isRoomFromSprayTeam ? View.GONE : View.VISIBLE);
                                          // Messages are requested only after the spray row is in
                                          // the adapter, so appendMessages can rely on
                                          // currentRoom.
                                          loadMessages(spray);
                                        }
                                      });
  }

  /**
   * Changes the passed list in place. The spray's own message, or the room's last message when
   * there is none, is taken out so it is not shown twice. The rest is walked from the end, and
   * each new message gets its list neighbours: for [a, b, c], c is added with next null and
   * previous b, then b with next c and previous a. Only messages that pass isNew are added and
   * then checked for interaction.
   */
  @Override protected void appendMessages(List<Message> messages) {
    if (messages != null) {
      Spray spray = (Spray) currentRoom;
      Message firstMessage;
      if (spray.syreNorMessage() != null) {
        firstMessage = spray.syreNorMessage();
      } else {
        firstMessage = currentRoom.getLastMessage();
      }
      // primero borramos el spray, si existe.
      if (messages.contains(firstMessage)) {
        // Removal uses Message.equals, so a matching copy is removed even if it is a different
        // object.
        messages.remove(firstMessage);
      }
      List<Message> newMessages = new ArrayList<>();
      for (int i = messages.size() - 1; i >= 0; i--) {
        Message current = messages.get(i);
        Message next = (i < messages.size() - 1 ? messages.get(i + 1) : null);
        Message previous = (i > 0 ? messages.get(i - 1) : null);
        if (isNew(current)) {
          adapter.add(new ChatItem(next, current, previous, 1));
          newMessages.add(current);
        }
      }
      checkInteraction(newMessages);
    }
  }

  /**
   * Marks the spray as interacted once any new message in the batch was sent by the current user;
   * an empty batch does nothing.
   */
  private void checkInteraction(List<Message> messages) {
    if(messages.isEmpty()) return;
    List<User> senderList = new ArrayList<>();
    for(Message current : messages){
       senderList.add(current.getSender());
    }
    if(senderList.contains(currentUser)){
      sprayInteractionDao.setSprayAsInteracted((Spray) currentRoom, currentUser);
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();

    if (topBar != null) {
      topBar = null;
    }

    if (compactSprayView != null) {
      // The compact view is destroyed and dropped here, which is why onScrolled and loadRoom check
      // it for null.
      compactSprayView.destroy();
      compactSprayView = null;
    }
  }

  ///////////////////////////////////////////
  // VIEW
  ///////////////////////////////////////////


  @Override public void onClick(View v) {

  }

  ///////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////

  public class CommentEndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Every scroll event asks the base class for more messages. The header only changes while row
     * 0 is the first visible row. For example, with a recorded height of 120, a top-row bottom
     * edge at 80 shows the header and one at 200 hides it. A bottom edge of exactly 120 leaves it
     * as it is, and isHeaderVisible stops the animation from restarting on every scroll.
     */
    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      loadMoreMessages();
      if (layoutManager.findFirstVisibleItemPosition() < 1 && recyclerView.getChildAt(0) != null) {
        if (recyclerView.getChildAt(0).getBottom() < compactSprayViewHeight && !isHeaderVisible) {
          compactSprayView.setVisibilityWithAnimation(View.VISIBLE);
          isHeaderVisible = true;
        } else if (recyclerView.getChildAt(0).getBottom() > compactSprayViewHeight && isHeaderVisible) {
          compactSprayView.setVisibilityWithAnimation(View.GONE);
          isHeaderVisible = false;
        }
      }
    }
  }
}
