/*
 * Turns Parse push payloads of type MessageOrSpray into Android notifications. onReceive injects
 * the fields through RoboGuice, parses the com.parse.Data JSON and passes matching payloads to
 * checkNotification, which drops senders the user has blocked. handleMessageOrSpray then announces
 * the updated room and checks the user's push setting. It also checks whether the room or the room
 * list is on screen, then loads the room, saves it locally and builds a notification from the
 * saved local id. Each notification is first recorded in NotificationDao; when more than one is
 * current for its type, a grouped inbox summary is posted. setDefaultsAndNotify applies the user's
 * sound and vibrate settings to every posted notification.
 */
package com.syrenor.spray.util;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.syrenor.spray.R;
import com.syrenor.spray.RoomListShown;
import com.syrenor.spray.RoomShown;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.ParseRoom;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.api.parse.transformers.ChatTransformer;
import com.syrenor.spray.api.parse.transformers.SprayTransformer;
import com.syrenor.spray.realm.dao.NotificationDao;
import com.syrenor.spray.realm.models.NotificationItem;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.comment.CommentActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.google.inject.Inject;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * {@link ParsePushBroadcastReceiver} subclass that will be triggered when a GCM message is received
 * and will handle the message if it is a message or spray notification.
 */
public class GcmBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Inject
    private SprayDao sprayDao;

    @Inject
    private ChatDao chatDao;

    @Inject
    private RoomApi roomApi;

    @Inject
    private UserApi userApi;

    /**
     * Id of the room currently open on screen, or null; a push for this room shows no
     * notification.
     */
    @Inject
    @RoomShown
    private BehaviorSubject<String> roomShown;

    /**
     * True while the room list is shown; no notification is built then.
     */
    @Inject
    @RoomListShown
    private BehaviorSubject<Boolean> roomListShown;

    /**
     * Receives the id of every room named in an accepted push, before any of the notification
     * checks run.
     */
    @Inject
    private PublishSubject<String> updatedRoom;

    @Inject
    private NotificationDao notificationDao;

    @Override public void onReceive(final Context context, Intent intent) {
        // A broadcast receiver is created by the system, so RoboGuice fills the @Inject fields
        // here on each delivery, before any of them is read.
        RoboGuice.getOrCreateBaseApplicationInjector((Application) context.getApplicationContext()).injectMembers(this);
        Bundle data = intent.getExtras();
        // Parse puts the push payload JSON under this extra. A missing or empty payload is
        // ignored, and a payload without a type string ends in the JSONException log below.
        String json = data.getString("com.parse.Data");
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonData = new JSONObject(json);
                String typeMessage = jsonData.getString("type");
                // Any other type is ignored here.
                if (typeMessage.equals("MessageOrSpray")) {
                    checkNotification(context, jsonData);
                }
            } catch (JSONException e) {
                Log.e("SPRAY", "GCM message could not be parsed", e);
            }
        }
    }

    private void checkNotification(final Context context, final JSONObject jsonData) throws JSONException {
        // Nothing is shown when no user is logged in. The blocked check is asynchronous, and its
        // errors go to OnNextSubscriber's empty error handler, so a failed check shows no
        // notification.
        if (UserParse.getCurrentUser() != null) {
            String user = jsonData.getString("user");
            userApi.isUserBlocked(user)
                    .subscribe(new OnNextSubscriber<Boolean>() {
                        @Override
                        public void next(Boolean isBlocked) {
                            if (!isBlocked) {
                                try {
                                    // Parse errors here are only printed, because next cannot
                                    // throw the checked JSONException.
                                    handleMessageOrSpray(context, jsonData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    private void handleMessageOrSpray(final Context context, final JSONObject jsonData) throws JSONException {
        final String updatedRoomId = jsonData.getString("room");
        final String user = jsonData.getString("user");
        final String roomType = jsonData.getString("roomType");
        final String alert = jsonData.getString("alert");

        // updatedRoom is emitted before, and regardless of, the notification checks below.
        if (updatedRoomId != null) {
            updatedRoom.onNext(updatedRoomId);
        }

        // Looks up the sender, and only a non-empty result with no error leads on. The nested
        // checks then require a logged-in user with push notifications on and the room list not on
        // screen. They also require that no room, or a different room, is shown.
        userApi.find(user, new FindCallback<UserParse>() {
            @Override public void done(List<UserParse> list, ParseException e) {
                if (e == null) {
                    if(!list.isEmpty() && ParseUser.getCurrentUser() != null) {
                        if (((UserParse)ParseUser.getCurrentUser()).isPushNotifications()) {
                            if (!roomListShown.getValue()) {
                                if (roomShown.getValue() == null || !roomShown.getValue().equals(updatedRoomId)) {
                                    // observeOn(Schedulers.io()) moves the DAO saves below off the
                                    // thread that delivers the room.
                                    roomApi.loadParseRoom(updatedRoomId)
                                            .observeOn(Schedulers.io())
                                            .subscribe(new OnNextSubscriber<ParseRoom>() {
                                                @Override
                                                public void next(ParseRoom parseRoom) {
                                                    // roomId stays 0 when the room is null, so no
                                                    // notification is made.
                                                    long roomId = 0L;
                                                    if (parseRoom != null) {
                                                        if (parseRoom.getRoomType() == ParseRoom.RoomType.SPRAY) {
                                                            Spray spray = new SprayTransformer().toModel(parseRoom);
                                                            // The first id returned by save is taken as the
                                                            // local row id of the room; only a positive id leads
                                                            // to a notification.
                                                            List<Long> sprayIds = sprayDao.save(spray);
                                                            roomId = sprayIds.get(0);
                                                        } else {
                                                            Chat chat = new ChatTransformer().toModel(parseRoom);
                                                            List<Long> chatIds = chatDao.save(chat);
                                                            roomId = chatIds.get(0);
                                                        }
                                                        if (roomId > 0L) {
                                                            generateMessageOrSprayNotification(context, roomId, roomType, alert, "group_messages");
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }
                } else {
                    Log.e("SPRAY", "Could not fetch notification sender", e);
                }
            }
        });
    }

    /**
     * Picks the title by roomType: PM and Reply get their own strings, and any other type gets the
     * app name. The content intent is built for a single room, so it opens CommentActivity or
     * ChatActivity.
     */
    private void generateMessageOrSprayNotification(Context context, long roomId, String roomType, String alert, String grouping) {
        PendingIntent pendingIntent = getPendingIntentForType(context, roomId, false, null, roomType);
        String title = context.getString(R.string.app_name);
        if (roomType.equals("PM")) {
            title = context.getString(R.string.notification_title_private_message);
        } else if (roomType.equals("Reply")) {
            title = context.getString(R.string.notification_title_reply_message);
        }
        checkTypeAndShowNotification(context,
                Utils.NOTIFICATIONS_TYPE_MESSAGES,
                pendingIntent,
                title,
                alert,
                roomId,
                grouping);
    }

    /**
     * Records the new item first, so the list read back includes it. With one current item, a
     * single notification is posted under the room id tag. With two or more, a summary is built,
     * and the first stored item's tag and type go to Utils.cancelNotificationWithoutDeleting. A
     * null list posts nothing.
     */
    private void checkTypeAndShowNotification(Context context, int type, PendingIntent pendingIntent, String contentTitle, String contentText,
                                              long tag, String group) {
        notificationDao.addNotification(type, String.valueOf(tag), contentText, contentTitle);
        List<NotificationItem> lastNotifications = notificationDao.getCurrentNotificationsForType(type);
        if (lastNotifications != null) {
            if (lastNotifications.size() > 1) {
                generateMultipleNotification(context, type, lastNotifications);
                Utils.cancelNotificationWithoutDeleting(context, lastNotifications.get(0).getNotificationTag(), type, notificationDao);
            } else {
                generateNotification(context, pendingIntent, contentTitle, contentText, tag, group, type);
            }
        }
    }

    /**
     * Builds the inbox summary with one line per stored text and a title carrying the count, e.g.
     * three stored messages give "3 new messages". Any type other than messages is worded as
     * friend requests.
     */
    private void generateMultipleNotification(Context context, int groupType, List<NotificationItem> lastNotifications) {
        String contentTitle;
        if (groupType==Utils.NOTIFICATIONS_TYPE_MESSAGES) {
            contentTitle = String.format("%d new messages", lastNotifications.size());
        } else {
            contentTitle = String.format("%d new friend requests", lastNotifications.size());
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String extraType = null;
        // Folds the extras into one value: the first non-null extra is kept, and any later extra
        // that differs turns it into intent_mixed. Extras A, A give A; A, B give intent_mixed; all
        // null leave null, which getExtraType maps to intent_mixed.
        for (NotificationItem item : lastNotifications) {
            inboxStyle.addLine(item.getNotificationText());
            if (item.getNotificationExtra() != null) {
                if (extraType == null) {
                    extraType = item.getNotificationExtra();
                }
                if (!extraType.equals("intent_mixed") && !extraType.equals(item.getNotificationExtra())) {
                    extraType = "intent_mixed";
                }
            }
        }
        inboxStyle.setBigContentTitle(contentTitle);
        // The summary passes room id -1 and multiple=true, so tapping it opens TabsActivity with
        // the folded intent type.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(contentTitle)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_spray_circle))
                .setStyle(inboxStyle)
                .setGroup(groupType==Utils.NOTIFICATIONS_TYPE_MESSAGES ? "group_messages" : "group_friends_requests")
                .setContentIntent(getPendingIntentForType(context, -1, true, getExtraType(context, extraType), null))
                .setGroupSummary(true);
        Notification notification = notificationBuilder.build();
        // Tag is the group name and id the type, so a later summary of the same type replaces the
        // earlier one.
        setDefaultsAndNotify(notification,
                context,
                groupType==Utils.NOTIFICATIONS_TYPE_MESSAGES ? "group_messages" : "group_friends_requests",
                groupType);
    }

    /**
     * Maps a folded extra to a TabsActivity intent type. A null context, a null value or
     * intent_mixed give intent_mixed. A value equal to the private-message title string gives
     * intent_private_messages, and any other value gives intent_sprays.
     */
    private String getExtraType(Context context, String type) {
        String result = "intent_mixed";
        if (context != null && type != null && !type.equals("intent_mixed")) {
            if (type.equals(context.getString(R.string.notification_title_private_message))) {
                result = "intent_private_messages";
            } else {
                result = "intent_sprays";
            }
        }
        return result;
    }

    private void generateNotification(Context context, PendingIntent pendingIntent, String contentTitle, String contentText,
                                      long tag, String group, int groupType) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_spray_circle))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Posted under tag = room id and id = type, so a later push for the same room replaces it.
        setDefaultsAndNotify(notification, context, String.valueOf(tag), groupType);
    }

    private void setDefaultsAndNotify(Notification notification, Context context, String tag, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // defaults is reset before the user's vibrate and sound choices are OR-ed in; with no
        // logged-in user, neither is added. FLAG_AUTO_CANCEL removes the notification once it is
        // tapped.
        notification.defaults = 0;
        if (ParseUser.getCurrentUser() != null) {
            if (((UserParse)ParseUser.getCurrentUser()).isPushNotificationVibrate()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (((UserParse)ParseUser.getCurrentUser()).isPushNotificationSound()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(tag, id, notification);
    }

    private PendingIntent getPendingIntentForType(Context context, long roomId, boolean multiple, String extra, String typeOfAnswer) {
        Intent openIntent;
        // The multiple branch is checked first, so the null typeOfAnswer passed by the summary is
        // never read. Reply and Spray open CommentActivity and other types open ChatActivity; a
        // room id of 0 or less opens TabsActivity on contacts.
        if (multiple) {
            openIntent = new Intent(context, TabsActivity.class);
            openIntent.putExtra("intent_type", extra);
        } else if (roomId > 0) {
            if (typeOfAnswer.equals("Reply") || typeOfAnswer.equals("Spray")) {
                openIntent = new Intent(context, CommentActivity.class);
            } else {
                openIntent = new Intent(context, ChatActivity.class);
            }
            openIntent.putExtra("roomId", roomId);
        } else {
            openIntent = new Intent(context, TabsActivity.class);
            openIntent.putExtra("openContacts", true);
        }
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The current time cast to int serves as the request code, so each notification gets its
        // own PendingIntent; FLAG_CANCEL_CURRENT replaces any existing one with the same code.
        return PendingIntent.getActivity(context, (int) Calendar.getInstance().getTimeInMillis(),
                openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
