/*
 * Each bind cancels earlier subscriptions and clears the name and avatar. It then sets the
 * last-message text, time, thumbnail and read state synchronously. The name and avatar arrive
 * later from chained lookups, where the chat's member count decides between the other member of a
 * two-person chat and a group name with the last sender's avatar. A tap on the central area marks
 * an unread room as read through an event and restyles the row at once. The state field is kept in
 * step with the visuals by setViewState.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.realm.dao.RoomReadIndicatorDao;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.DateUtils;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.MessageUtils;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.UserUtils;
import com.squareup.picasso.Picasso;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Binds one chat room row. Up to four Rx subscriptions fill in the name and avatar
 * asynchronously. They are cancelled at each new bind so late results for an earlier room cannot
 * overwrite the reused row.
 */
public class RoomViewHolder extends ListItemViewHolder<RoomAdapterItem> {


    /**
     * Collaborators handed in by RoomLayout and shared by every row; none are created here.
     */
    private RoomReadIndicatorDao roomReadIndicatorDao;
    private User currentUser;
    private UserDao userDao;
    private ChatDao chatDao;
    private UserSync userSync;

    private AvatarView avatarView;
    private ImageView messageImage;
    private CustomTextView topTextView;
    private CustomTextView centralTextView;
    private CustomTextView bottomTextView;
    private ImageView readIndicatorImage;

    /**
     * Room of the latest bind, read by the central-area click listener.
     */
    private Room currentRoom;
    // 0 = new (unread), 1 = read
    private int state;

    private Subscription numberOfChatUsersSubscription;
    private Subscription otherChatUserSubscription;
    private Subscription lastMessageSenderSubscription;
    private Subscription userLoadSubscription;

    public RoomViewHolder(View itemView, RoomReadIndicatorDao roomReadIndicatorDao, User currentUser, UserDao userDao, ChatDao chatDao, UserSync userSync) {
        super(itemView);
        this.roomReadIndicatorDao = roomReadIndicatorDao;
        this.currentUser = currentUser;
        this.userDao = userDao;
        this.chatDao = chatDao;
        this.userSync = userSync;

        avatarView = (AvatarView) itemView.findViewById(R.id.avatar);
        messageImage = (ImageView) itemView.findViewById(R.id.message_image);
        topTextView = (CustomTextView) itemView.findViewById(R.id.top_text);
        centralTextView = (CustomTextView) itemView.findViewById(R.id.central_text);
        bottomTextView = (CustomTextView) itemView.findViewById(R.id.bottom_text);
        readIndicatorImage = (ImageView) itemView.findViewById(R.id.read_indicator);
        avatarView.showStroke();

        itemView.findViewById(R.id.central_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unread row whose room has a last message posts anything, so repeat taps
                // do nothing until a rebind sets state back to 0. The event, built with code 29,
                // carries the room id and last message id as strings.
                if (state == 0 && currentRoom.getLastMessage() != null) {
                    BaseEvent event = new BaseEvent.BaseEventBuilder(29)
                            .setRoomAsReadId(String.valueOf(currentRoom.getId()),
                                    String.valueOf(currentRoom.getLastMessage().getId()))
                            .build();
                    EventBusProvider.getInstance().post(event);

                    // The row is restyled locally right away rather than waiting for the next
                    // bind.
                    setViewState(1);
                }
            }
        });
    }

    @Override
    public void loadNewModel(final RoomAdapterItem model) {
        if(numberOfChatUsersSubscription != null) {
            numberOfChatUsersSubscription.unsubscribe();
            numberOfChatUsersSubscription = null;
        }

        if(otherChatUserSubscription != null) {
            otherChatUserSubscription.unsubscribe();
            otherChatUserSubscription = null;
        }

        if (lastMessageSenderSubscription != null) {
            lastMessageSenderSubscription.unsubscribe();
            lastMessageSenderSubscription = null;
        }

        if (userLoadSubscription != null) {
            userLoadSubscription.unsubscribe();
            userLoadSubscription = null;
        }

        currentRoom = model.getRoom();
        // The cast means every RoomAdapterItem handed to this holder must wrap a Chat; any other
        // Room subtype throws ClassCastException here.
        final Chat chat = (Chat) model.getRoom();


        // Clearing the name and avatar before the async lookups start keeps the previous room's
        // identity off the reused row while they run.
        avatarView.setText("");
        avatarView.setImage(0);
        topTextView.setText("");

        // With no last message, the central and bottom text are cleared.
        if (model.getRoom().getLastMessage() != null) {
            centralTextView.setText(MessageUtils.getTextMessage(chat.getLastMessage(), centralTextView.getContext()));

            // The time shown comes from the last message's server update time.
            bottomTextView.setText(DateUtils.getHourFromDate(chat.getLastMessage().getServerUpdatedAt(), bottomTextView.getContext()));
        } else {
            centralTextView.setText("");
            bottomTextView.setText("");
        }

        // Each count emitted by numberOfChatUsers arrives as an Object, is cast to Long and reruns
        // the branch below on the main thread.
        numberOfChatUsersSubscription =
                chatDao.numberOfChatUsers(chat)
                        .onBackpressureBuffer()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SafeAction(new Action1() {
                            @Override
                            public void call(Object o) {
                                final Long count = (Long) o;
                                // The Long unboxes for a numeric compare: a count of 2 shows the
                                // other member's name and avatar, while 1, 3 or more takes the
                                // group branch, e.g. a five-member chat shows its group name and
                                // the last sender's avatar.
                                if (count == 2) {
                                    otherChatUserSubscription = userDao.otherChatUser(chat, currentUser)
                                            .onBackpressureBuffer()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new SafeAction(new Action1() {
                                                @Override
                                                public void call(Object o) {
                                                    User user = (User) o;
                                                    // A partially downloaded user is fetched again
                                                    // through UserSync and only the loaded copy is
                                                    // shown; otherwise the local copy is used directly.
                                                    if (user.isPartiallyDownloaded()) {
                                                        userLoadSubscription = userSync.loadUser(user.getId())
                                                                .onBackpressureBuffer()
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(new SafeAction(new Action1() {
                                                                    @Override
                                                                    public void call(Object o) {
                                                                        User user = (User) o;

                                                                        setDataRelatedToUser(user);
                                                                        topTextView.setText(user.getDisplayName());
                                                                    }
                                                                }));
                                                    } else {
                                                        setDataRelatedToUser(user);
                                                        topTextView.setText(user.getDisplayName());
                                                    }
                                                }
                                            }));
                                } else {
                                    // The group title is set at once, before the last sender
                                    // lookup returns.
                                    topTextView.setText(getGroupChatName(chat));


                                    lastMessageSenderSubscription = userDao.lastMessageSender(chat)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new SafeAction(new Action1() {
                                                @Override
                                                public void call(Object o) {
                                                    User user = (User) o;
                                                    setDataRelatedToUser(user);
                                                }
                                            }));

                                }
                            }
                        }));

        // Runs synchronously in the same bind, independent of the subscriptions above; a null last
        // message just leaves the image hidden.
        checkAttachmentImage(chat.getLastMessage());
        // true from wasRoomOpenSinceLastChange gives the read state 1, false the unread state 0.
        setViewState(RoomUtils.wasRoomOpenSinceLastChange(chat, roomReadIndicatorDao) ?
                1 : 0);
    }

    private String getGroupChatName(Chat chat) {
        // Falls back in order: chat name, then the creator's display name, then the sender's, e.g.
        // an unnamed chat with no creator shows the sender's name.
        return chat.getChatName() != null ? chat.getChatName() :
                (chat.getCreator() != null ? chat.getCreator().getDisplayName() : chat.getSender().getDisplayName());
    }

    private void checkAttachmentImage(final Message message) {
        // Cancelling the pending Picasso request first keeps a thumbnail requested for this row's
        // previous room from landing after the rebind.
        Picasso.with(messageImage.getContext()).cancelRequest(messageImage);
        messageImage.setVisibility(View.GONE);

        if(message != null && message.getAttachmentThumbnail() != null) {
            String url = message.getAttachmentThumbnail().getUrl();
            if(url != null) {
                messageImage.setVisibility(View.VISIBLE);
                // The same placeholder shows while loading and if the download fails.
                Picasso.with(messageImage.getContext())
                        .load(url)
                        .placeholder(R.drawable.thumb_placeholder)
                        .error(R.drawable.thumb_placeholder)
                        .into(messageImage);
            }
        }
    }


    /**
     * Called from the async callbacks, which all observe on AndroidSchedulers.mainThread(), so the
     * views are touched on the UI thread; the listener is replaced each time so an avatar tap
     * posts an event built with code 13 for the user last shown.
     */
    final void setDataRelatedToUser(final User user) {
        avatarView.setText(user.getDisplayName());

        String newImageUrl = UserUtils.getUserThumbnailImageUrl(user);
        avatarView.setImage(newImageUrl);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseEvent e = new BaseEvent.BaseEventBuilder(13)
                        .selectedUser(user)
                        .build();
                EventBusProvider.getInstance().post(e);
            }
        });
    }


    private void setViewState(int state) {
        // State 1 uses the description and old-message colours, a normal title and the disabled
        // indicator; state 0 uses black text, an orange time, a bold title and the enabled
        // indicator. Any other value changes no view but is still stored.
        if (state == 1) {
            centralTextView.setTextColor(centralTextView.getContext().getResources().getColor(R.color.description_color));
            bottomTextView.setTextColor(centralTextView.getContext().getResources().getColor(R.color.hour_color_old_message));
            topTextView.setCustomTypeFace(Typeface.NORMAL);
            readIndicatorImage.setImageResource(R.drawable.read_indicator_disabled);
        } else if (state == 0) {
            centralTextView.setTextColor(Color.BLACK);
            bottomTextView.setTextColor(centralTextView.getContext().getResources().getColor(R.color.orange));
            topTextView.setCustomTypeFace(Typeface.BOLD);
            readIndicatorImage.setImageResource(R.drawable.read_indicator_enabled);
        }
        this.state = state;
    }


}
