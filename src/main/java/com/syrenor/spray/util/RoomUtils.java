/*
 * Static helpers for rooms. They decide whether a chat was read up to its last message, read a
 * room id from an intent, and find or create chats and announce them on the event bus. They also
 * compute when a spray stops being available, close an activity and then post a room event, and
 * seed the tutorial chat from the team user. The chat helpers work through ChatSync or RoomApi
 * observables and signal callers through an optional PublishSubject.
 */
package com.syrenor.spray.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.syrenor.spray.R;
import com.syrenor.spray.api.MessageApi;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.realm.dao.RoomReadIndicatorDao;
import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.realm.models.RoomReadIndicator;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.sqlite.models.User;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.subjects.PublishSubject;

public class RoomUtils {

    /**
     * Returns true for a null chat. Otherwise it needs a read indicator stored under the chat's
     * local id whose message id matches the last message's id. No indicator, no last message, or
     * an indicator for 12 against a last message of 15 all give false.
     */
    public static boolean wasRoomOpenSinceLastChange(Chat selectedChat, RoomReadIndicatorDao readIndicatorDao) {
        boolean wasOpen = true;
        if (selectedChat != null) {
            RoomReadIndicator roomReadIndicator = readIndicatorDao.getRoomIndicatorForRoom(String.valueOf(selectedChat.getId()));
            if (roomReadIndicator == null) {
                wasOpen = false;
            } else if (selectedChat.getLastMessage() == null || !roomReadIndicator.getMessageId().equals(String.valueOf(selectedChat.getLastMessage().getId()))){
                wasOpen = false;
            }
        }
        return wasOpen;
    }

    public static long getRoomIdFromIntent(Intent intent) {
        // Gives 0 when the extra is absent, the same value used as the getLongExtra default.
        boolean hasRoom = intent.hasExtra("roomId");
        long roomId = 0;
        if (hasRoom) {
            roomId = intent.getLongExtra("roomId", 0);
        }
        return roomId;
    }

    public static void findOrCreateChat(List<User> listOfUsers, final User currentUser, ChatSync chatSync,
                                         final PublishSubject<Boolean> observable) {
        // When an observable is given, it receives true before the event is posted, and on failure
        // it receives the error.
        chatSync.findOrCreateChat(listOfUsers, currentUser).subscribe(new OnNextSubscriber<Chat>() {
            @Override
            public void next(Chat chat) {
                if (observable != null) {
                    observable.onNext(true);
                }
                BaseEvent e = new BaseEvent.BaseEventBuilder(4).room(chat).build();
                EventBusProvider.getInstance().post(e);
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
                if (observable != null) {
                    observable.onError(throwable);
                }
            }
        });
    }

    public static void findOrCreateChatWithContactUsers(final List<ContactUser> contactUsers, List<User> listOfUsers, ChatSync chatSync,
                                        final PublishSubject<Boolean> observable, User currentUser) {
        // Unlike findOrCreateChat, the event is posted before the observable gets true. The event
        // carries action 28 and the contact users when contactUsers is non-null; otherwise it
        // carries action 4 and the chat alone.
        chatSync.findOrCreateChat(listOfUsers, currentUser).subscribe(new OnNextSubscriber<Chat>() {
            @Override
            public void next(Chat chat) {
                BaseEvent e;
                if (contactUsers != null) {
                    e = new BaseEvent.BaseEventBuilder(28).room(chat).setContactUserList(contactUsers).build();
                } else {
                    e = new BaseEvent.BaseEventBuilder(4).room(chat).build();
                }
                EventBusProvider.getInstance().post(e);
                if (observable != null) {
                    observable.onNext(true);
                }
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
                if (observable != null) {
                    observable.onError(throwable);
                }
            }
        });
    }

    /**
     * Returns -2 when the current user sent the spray and -1 when it is liked. Otherwise it
     * returns a time in milliseconds, or -3 once a time based on a recorded open is no longer
     * after the current time.
     */
    public static long syreNorTimeAvailability(Spray spray, long lastAppOpen, SprayInteraction sprayInteraction, User currentUser) {
        long sprayHideStartTime;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (spray.getSender().equals(currentUser)) {
            return -2L;
        }
        if (sprayInteraction.isLiked()) {
            return -1L;
        }
        // One day after creation, or one hour after an app open
        sprayHideStartTime = spray.getServerCreatedAt().getTime() + 86400000L;
        long spraySecondTime = lastAppOpen + DateUtils.HOUR_IN_MILLIS;
        // No first open yet: getHideTime keeps the one-day mark if it is not before the last app
        // open, else it uses the last open plus an hour. E.g. created at 0 gives a mark of
        // 86,400,000; with a last open of 90,000,000, the result is 93,600,000.
        if (sprayInteraction.getFirstOpen() == 0) {
            sprayHideStartTime = getHideTime(sprayHideStartTime, lastAppOpen, spraySecondTime);
        } else if (sprayInteraction.getSecondOpen() == 0) {
            // One open recorded: if it was not the last app open and came after the one-day mark,
            // the time is an hour past that open, becoming -3 once it has passed. Otherwise the
            // no-open rule applies.
            if (sprayInteraction.getFirstOpen() != lastAppOpen && sprayInteraction.getFirstOpen() > sprayHideStartTime) {
                sprayHideStartTime = sprayInteraction.getFirstOpen() + DateUtils.HOUR_IN_MILLIS;
                if (sprayHideStartTime <= currentTime) {
                    sprayHideStartTime = -3L;
                }
            } else {
                sprayHideStartTime = getHideTime(sprayHideStartTime, lastAppOpen, spraySecondTime);
            }
        } else {
            // Two opens recorded: if the second was the last app open, the no-open rule applies. A
            // second open before the one-day mark keeps the mark, and a later one gives an hour
            // past it; either becomes -3 once it is not after the current time.
            if (sprayInteraction.getSecondOpen() == lastAppOpen) {
                sprayHideStartTime = getHideTime(sprayHideStartTime, lastAppOpen, spraySecondTime);
            } else {
                if (sprayInteraction.getSecondOpen() < sprayHideStartTime) {
                    if (sprayHideStartTime <= currentTime) {
                        sprayHideStartTime = -3L;
                    }
                } else {
                    sprayHideStartTime = sprayInteraction.getSecondOpen() + DateUtils.HOUR_IN_MILLIS;
                    if (sprayHideStartTime <= currentTime) {
                        sprayHideStartTime = -3L;
                    }
                }
            }
        }
        return sprayHideStartTime;
    }

    /**
     * Same result, with lastAppOpen read from SettingsManager.
     */
    public static long syreNorTimeAvailability(Spray spray, Context context, SprayInteraction sprayInteraction, User currentUser) {
        long lastAppOpen = SettingsManager.getInstance(context).getLastAppOpen();
        return syreNorTimeAvailability(spray, lastAppOpen, sprayInteraction, currentUser);
    }

    /**
     * Keeps the given time when it is at or after the last open, else returns the fallback.
     */
    private static long getHideTime(long sprayHideStartTime, long lastAppOpen, long spraySecondTime) {
        if (sprayHideStartTime >= lastAppOpen) {
            return sprayHideStartTime;
        }
        return spraySecondTime;
    }

    public static void deleteRoomAndCloseActivity(Activity activity, Room room) {
        // Passes event action 15 to the shared close-and-post path.
        sendRoomEventAndCloseActivity(activity, room, 15);
    }

    public static void sendRoomEventAndCloseActivity(Activity activity, Room room, int eventAction) {
        // The activity is finished before the event is posted. new Handler() binds to the calling
        // thread's Looper, so the caller must be on a thread that has one, such as the UI thread.
        activity.finish();
        final BaseEvent event = new BaseEvent.BaseEventBuilder(eventAction).room(room).build();

        // Post the event to the event bus after a short delay
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EventBusProvider.getInstance().post(event);
            }
        };
        new Handler().postDelayed(runnable, 1000L);
    }

    /**
     * Builds an unsaved tutorial message with media type 1 for a spray, else 0, and a fresh UUID
     * local id. Both URLs must be non-null for the attachment, thumbnail and size text to be set;
     * width and height are otherwise unused.
     */
    private static Message getMessageForTutorialRoom(Date updatedTime, boolean isSpray, User sender, String text,
                                                     String urlToFullImage, String urlToThumbnail, int width, int height,
                                                     Room parentRoom) {
        Message message = new Message();
        message.setText(text);
        message.setSender(sender);
        message.setUpdatedAt(updatedTime);
        message.setSprayMessage(isSpray);
        message.setMediaType(isSpray ? 1 : 0);
        message.setLocalIdentifier(UUID.randomUUID().toString());
        if (urlToFullImage != null && urlToThumbnail != null) {
            Attachment attachment = new Attachment();
            attachment.setUrl(urlToFullImage);
            Attachment thumbnail = new Attachment();
            thumbnail.setUrl(urlToThumbnail);
            message.setAttachment(attachment);
            message.setMediaSize(Utils.getThumbnailSizeTextFromConstants(width, height));
            message.setAttachmentThumbnail(thumbnail);
        }
        message.setRoom(parentRoom);
        return message;
    }

    /**
     * Finds or creates a chat between the current user and the team user, then saves a text-only
     * message from the team user stamped with the current time. A null room saves nothing, and
     * errors are dropped by OnNextSubscriber.
     */
    public static void sendTutorialPrivateMessage(final RoomApi roomApi, final Context context, final MessageApi messageApi,
                                                  final User currentUser) {
        final String textMessage = context.getString(R.string.tutorial_text_new_chat);
        final User sprayTeam = UserUtils.syreNorTeamUser(context);
        roomApi.findOrCreateChat(Collections.singletonList(currentUser), sprayTeam, null)
                .subscribe(new OnNextSubscriber<Room>() {
                    @Override
                    public void next(Room savedChat) {
                        if (savedChat != null) {
                            //Create private message with text only
                            Message privateMessage = getMessageForTutorialRoom(new Date(Calendar.getInstance().getTimeInMillis()), false,
                                    sprayTeam, textMessage, null, null, 0, 0, savedChat);
                            messageApi.save(privateMessage, false);
                        }
                    }
                });
    }

}
