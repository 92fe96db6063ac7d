package com.syrenor.spray.ui.modules.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.annimon.stream.Stream;
import com.syrenor.spray.IsNetworkAvailable;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.sqlite.HasManyList;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.ChatUser;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.ConversationFragment;
import com.syrenor.spray.ui.modules.group.GroupActivity;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.ScaleImageView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.And;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

/**
 * Conversation of one chat, private or group, hosted by ChatActivity. The top bar's left button
 * opens the chat's options (manage or leave a group, delete a private chat), the message bar's
 * photo button picks a picture to send, and a long press on a picture zooms it. These go out as
 * events that the activities handle.
 */
public class ChatFragment extends ConversationFragment implements View.OnLongClickListener {

    @Inject
    private ChatDao chatDao;
    @Inject
    private UserDao userDao;
    @Inject
    private UserSync userSync;
    @Inject
    private ChatSync chatSync;
    @Inject
    private ChatLayout chatLayout;
    @IsNetworkAvailable
    @Inject
    private BehaviorSubject<Boolean> isNetworkAvailable;

    private CustomTopBarView topBar;
    private Subscription currentRoomSubscription;
    /**
     * As in the inbox rows, a chat is a group unless it has exactly two members.
     */
    private boolean isGroupChat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // New messages are polled only while the network is available and the fragment is resumed.
        bindToLifecycle(Observable.combineLatest(isNetworkAvailable, isResumed, new And()))
                .subscribe(new SafeAction<>(messageSync::setActive));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The right button keeps the default action, going back.
        topBar = (CustomTopBarView) view.findViewById(R.id.topBar);
        topBar.setCustomTopBarListener(new CustomTopBarListener() {
            @Override
            public void onLeftButtonClick(CustomButton button) {
                showOptions(button);
            }
        });

        // Event 19: BaseActivity lets the user pick or take a picture, which comes back through
        // onPictureSelected and is sent at once.
        conversationMessageBottomView.setOnPhotoClickListener(
                v -> EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(19).build()));

        prepareRecyclerView(view);
    }

    private void prepareRecyclerView(View mainView) {
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setRecycleChildrenOnDetach(true);

        // Oldest first; messages without a send date, such as one still being sent, go last.
        adapter = new RecyclingListAdapter((lhs, rhs) -> {
            Message lhsMessage = ((ChatItem) lhs).getCurrentMessage();
            Message rhsMessage = ((ChatItem) rhs).getCurrentMessage();
            if (lhsMessage == null || lhsMessage.getSendDate() == null) return 1;
            if (rhsMessage == null || rhsMessage.getSendDate() == null) return -1;
            return lhsMessage.getSendDate().compareTo(rhsMessage.getSendDate());
        }, chatLayout);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.messagesRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener());
        // The picture of a row already opens the full-size image on a click, so the zoom is on a
        // long press of it.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                View picture = row.findViewById(R.id.lay_chat_list_image_shape);
                if (picture != null) {
                    picture.setOnLongClickListener(ChatFragment.this);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ConversationFragment.onPause clears the refreshed room, so it is set again on every
        // resume. Items already listed stay, including a message still being sent.
        loadRoom();
    }

    private void loadRoom() {
        if (currentRoomSubscription != null) {
            currentRoomSubscription.unsubscribe();
        }
        currentRoomSubscription = bindToLifecycle(chatDao.loadChat(roomId).first())
                .subscribe(new OnNextSubscriber<Chat>() {
                    @Override
                    public void next(Chat chat) {
                        currentRoom = chat;
                        roomShown.onNext(chat.getServerId());
                        showChatName(chat);
                        loadMessages(chat);
                    }
                });
    }

    /**
     * The title is the other member's name in a private chat, and in a group the chat's name, or
     * else its creator's or sender's name.
     */
    private void showChatName(final Chat chat) {
        bindToLifecycle(chatDao.numberOfChatUsers(chat))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OnNextSubscriber<Long>() {
                    @Override
                    public void next(Long count) {
                        isGroupChat = count != 2;
                        if (isGroupChat) {
                            User namedUser = chat.getCreator() != null ? chat.getCreator() : chat.getSender();
                            setTitle(chat.getChatName() != null ? chat.getChatName()
                                    : namedUser != null ? namedUser.getDisplayName() : null);
                        } else {
                            bindToLifecycle(currentUserSubject.get().first()
                                    .flatMap(me -> userDao.otherChatUser(chat, me).first()))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new OnNextSubscriber<User>() {
                                        @Override
                                        public void next(User user) {
                                            setTitle(user.getDisplayName());
                                        }
                                    });
                        }
                    }
                });
    }

    private void setTitle(String title) {
        if (topBar != null) {
            topBar.getTitleTextView().setText(title);
        }
    }

    private void showOptions(View anchor) {
        // Nothing is offered until the chat is loaded.
        if (currentRoom == null) return;
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_chat, menu);
        menu.findItem(R.id.menu_item_manage_group).setVisible(isGroupChat);
        menu.findItem(R.id.menu_item_leave_chat).setVisible(isGroupChat);
        menu.findItem(R.id.menu_item_delete_chat).setVisible(!isGroupChat);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_item_manage_group:
                    openGroupManagement();
                    break;
                case R.id.menu_item_leave_chat:
                    leaveChat();
                    break;
                case R.id.menu_item_delete_chat:
                    deleteChat();
                    break;
                default:
                    break;
            }
            return true;
        });
        popup.show();
    }

    /**
     * Mode 2 shows the group with its members, for renaming it and adding members.
     */
    private void openGroupManagement() {
        Intent intent = new Intent(getActivity(), GroupActivity.class);
        intent.putExtra("manage_group_mode", 2);
        intent.putExtra("manage_room", currentRoom.getId());
        startActivity(intent);
    }

    /**
     * The chat's members become the others, on the server and in the chat stored here, so it is no
     * longer among the current user's chats. Event 24 then closes the chat and takes it off the
     * inbox.
     */
    private void leaveChat() {
        final Chat chat = (Chat) currentRoom;
        bindToLifecycle(userSync.loadPeopleInRange(chat, 1000))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OnNextSubscriber<List<User>>() {
                    @Override
                    public void next(List<User> members) {
                        List<User> others = new ArrayList<>(members);
                        others.remove(currentUser);
                        chatSync.updateChatProperties(chat, null, others);
                        EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(24).room(chat).build());
                    }
                });
    }

    /**
     * The chat is marked as deleted for the current user on the server, so it is no longer
     * loaded; then the chat stored here keeps only the other members, so it is no longer among the
     * current user's chats. Event 20 closes the chat meanwhile.
     */
    private void deleteChat() {
        final Chat chat = (Chat) currentRoom;
        bindToLifecycle(userSync.loadPeopleInRange(chat, 1000))
                .subscribe(new OnNextSubscriber<List<User>>() {
                    @Override
                    public void next(List<User> members) {
                        chat.setChatUsers(Stream.of(members)
                                .filter(member -> !member.equals(currentUser))
                                .map(member -> {
                                    ChatUser chatUser = new ChatUser();
                                    chatUser.setUser(member);
                                    chatUser.setRoom(chat);
                                    return chatUser;
                                })
                                .collect(HasManyList.collector()));
                        roomApi.addPeopleInRangeDeleted(chat, currentUser).subscribe(new OnNextSubscriber<Void>() {
                            @Override
                            public void next(Void nothing) {
                                chatDao.saveInBackground(chat);
                            }
                        });
                        EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(20).room(chat).build());
                    }
                });
    }

    /**
     * Event 6 comes back to zoomPicture through ChatActivity.
     */
    @Override
    public boolean onLongClick(View picture) {
        EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(6).setViewToZoom(picture).build());
        return true;
    }

    /**
     * Shows the picture of an image view full screen, where it can be pinch-zoomed; a tap or back
     * closes it.
     */
    public void zoomPicture(View view) {
        if (!(view instanceof ImageView) || ((ImageView) view).getDrawable() == null || getActivity() == null) {
            return;
        }
        Drawable picture = ((ImageView) view).getDrawable();
        Drawable.ConstantState pictureState = picture.getConstantState();
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ScaleImageView zoomView = new ScaleImageView(getActivity());
        zoomView.setImageDrawable(pictureState != null ? pictureState.newDrawable(getResources()) : picture);
        zoomView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(zoomView);
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        topBar = null;
    }
}
