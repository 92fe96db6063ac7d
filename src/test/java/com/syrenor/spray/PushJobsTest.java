/*
 * Drives the app's push handling end to end under Robolectric. Each test sets up users and rooms
 * on the test server, broadcasts a Parse-style push with a JSON payload, and then checks the
 * shadow notification manager, the intents its notifications carry and the activities those
 * intents open. push and pushForceUpdate build the two payload kinds and pass them to
 * broadcastPush, which drains the main looper so the receivers have run before the next assertion.
 * quietFor is the negative check: it keeps the looper turning for a fixed time so that a
 * notification that must not appear has had its chance to. The @After hook puts the minimum
 * version back to 1 so a later test does not start with the raised value.
 */
package com.syrenor.spray;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.comment.CommentActivity;
import com.syrenor.spray.ui.modules.settings.SettingsActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parse pushes as the Parse SDK hands them to the app: a broadcast the app's receivers take from
 * its manifest.
 */
public class PushJobsTest extends SprayTestCase {

    @After
    public void appVersionAllowedAgain() throws Exception {
        // Both the server config and the locally stored key are reset, because the version test
        // raises each one to 2.
        server("PUT", "/config", "{\"params\":{\"MinAndroidVersion\":1}}");
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).setIntegerSetting("key_spray_min_version", 1);
    }

    @Test
    public void sprayPushShowsNotificationThatOpensTheSprayAndTheNextOneOpensInTheSameScreen() throws Exception {
        UserParse me = loggedInUser("5550001", "Ann");
        String bob = user("5550002", "Bob");
        // Room type 0 is used for sprays. The band spray is the one the second reply must open in
        // the comment screen that is already running.
        String coffee = sentRoom(0, bob, me.getObjectId(), "Coffee at the corner?");
        String band = sentRoom(0, bob, me.getObjectId(), "Street band playing now");

        // The payload names the room by its server id, while the notification's intent must point
        // at the local row.
        push(bob, coffee, "Spray", "Bob: Coffee at the corner?");
        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(app().getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Bob: Coffee at the corner?", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
        SprayDao sprayDao = RoboGuice.getInjector(app()).getInstance(SprayDao.class);
        // The intent carries the local row id under roomId. Loading that row and comparing its
        // server id ties the notification to the coffee spray and not to the band one.
        assertEquals(coffee, sprayDao.load(open.getLongExtra("roomId", 0)).toBlocking().first().getServerId());

        ActivityController<CommentActivity> comment = Robolectric.buildActivity(CommentActivity.class, open).setup();
        waitFor("the spray on the comment screen", () -> visibleTexts(comment.get()).contains("Coffee at the corner?"));
        // Opening the spray's screen must also clear its notification from the tray.
        assertEquals(0, notifications().size());

        // Nothing for the spray on screen; a reply to another one opens in the same screen.
        push(bob, coffee, "Reply", "Bob: again");
        // For 2000 ms the looper keeps running, so a notification posted late would still be
        // counted by the assert.
        quietFor(2000);
        assertEquals(0, notifications().size());
        push(bob, band, "Reply", "Bob: Street band playing now");
        waitFor("the reply notification", () -> notifications().size() == 1);
        notification = notifications().getAllNotifications().get(0);
        assertEquals(app().getString(R.string.notification_title_reply_message), shadowOf(notification).getContentTitle());
        open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
        // Pausing, delivering the intent and resuming follows how Android hands a new intent to a
        // running activity. The same CommentActivity instance must then show the band spray.
        comment.pause().newIntent(open).resume();
        waitFor("the second spray on the comment screen", () -> visibleTexts(comment.get()).contains("Street band playing now"));
    }

    @Test
    public void blockedSendersAndPushTurnedOffShowNothingAndSeveralPushesGiveASummary() throws Exception {
        UserParse me = loggedInUser("5550001", "Ann");
        String bob = user("5550002", "Bob");
        String cid = user("5550003", "Cid");
        // Adds Cid to Ann's usersBlocked relation on the server through an AddRelation operation.
        server("PUT", "/users/" + me.getObjectId(), "{\"usersBlocked\":{\"__op\":\"AddRelation\",\"objects\":["
                + pointer("_User", cid) + "]}}");
        // Room type 2 is used for the private chat, against type 0 for the two sprays.
        String chat = sentRoom(2, bob, me.getObjectId(), "Hi Ann");
        String spray = sentRoom(0, bob, me.getObjectId(), "Coffee at the corner?");
        String blockedSpray = sentRoom(0, cid, me.getObjectId(), "Buy my stuff");

        // With push turned off for the user, even a PM from a sender who is not blocked must leave
        // the tray empty.
        me.setPushNotifications(false);
        push(bob, chat, "PM", "Bob: Hi Ann");
        quietFor(2000);
        assertEquals(0, notifications().size());

        // With push on again, the blocked sender's spray is still dropped: the summary counts two.
        me.setPushNotifications(true);
        // The blocked push is sent first. If it had been shown, the summary below would count
        // three, not two.
        push(cid, blockedSpray, "Spray", "Cid: Buy my stuff");
        push(bob, chat, "PM", "Bob: Hi Ann");
        waitFor("the message notification", () -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(app().getString(R.string.notification_title_private_message), shadowOf(notification).getContentTitle());
        assertEquals(ChatActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        push(bob, spray, "Spray", "Bob: Coffee at the corner?");
        // Requiring exactly one notification, and that it is the one tagged group_messages with id
        // 2, shows that the summary replaced the single message rather than standing beside it.
        waitFor("the summary in place of the message", () -> notifications().size() == 1
                && notifications().getNotification("group_messages", 2) != null);
        notification = notifications().getNotification("group_messages", 2);
        assertEquals("2 new messages", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabsActivity.class.getName(), open.getComponent().getClassName());
        // A summary that mixes a PM and a spray opens the tabs with intent_type set to
        // intent_mixed, rather than opening a chat or comment screen.
        assertEquals("intent_mixed", open.getStringExtra("intent_type"));
    }

    @Test
    public void minimumVersionAboveTheAppsBlocksEveryScreenWithTheUpdateDialog() throws Exception {
        loggedInUser("5550001", "Ann");
        // Minimum 2 is above the app's own version; the later push with 1 counts as the app's
        // version.
        server("PUT", "/config", "{\"params\":{\"MinAndroidVersion\":2}}");
        appRanBefore();
        // appRanBefore is called first so that the splash does not stop for the first-launch
        // welcome chat.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to move on", splash::isFinishing);
        // Tabs are built only once the stored minimum reads 2, so the dialog check below does not
        // race the config.
        waitFor("the server's minimum version", () -> SettingsManager.getInstance(app())
                .getIntegerSettingWithDefault("key_spray_min_version", 0) == 2);
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.force_update_warning),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // A back press must leave the update dialog showing.
        dialog.onBackPressed();
        assertTrue("the update dialog can't be dismissed", dialog.isShowing());

        // A push at the app's version lifts it; one above brings it back on every screen.
        pushForceUpdate(1);
        // After the push with version 1, a resume of the tabs must leave no update dialog showing.
        tabs.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pushForceUpdate(2);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A fresh SettingsActivity shows its own update dialog, so the latest dialog is a new one
        // and not the first.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
    }

    /** The app ran on this device before, so its first-launch welcome chat is behind it. */
    private static void appRanBefore() {
        // The boolean result is discarded; only the call is needed.
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).isAppNewVersionRunForTheFirstTime();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A push as the Parse SDK broadcasts it to the app's own receivers. */
    private static void broadcastPush(String data) {
        // The action and the com.parse.Data extra match what the Parse SDK broadcasts. setPackage
        // keeps delivery to this app's receivers.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName());
        intent.putExtra("com.parse.Data", data);
        app().sendBroadcast(intent);
        // Under Robolectric the broadcast is dispatched on the main looper, so idling it runs the
        // receivers before push returns.
        ShadowLooper.idleMainLooper();
    }

    private static void push(String sender, String room, String roomType, String alert) throws Exception {
        broadcastPush(new JSONObject().put("type", "MessageOrSpray").put("user", sender).put("room", room)
                .put("roomType", roomType).put("alert", alert).toString());
    }

    private static void pushForceUpdate(int version) throws Exception {
        broadcastPush(new JSONObject().put("type", "ForceUpdate").put("version", version).toString());
    }

    /** Runs the main looper for a while, for what must not happen. */
    private static void quietFor(long millis) throws InterruptedException {
        // The loop follows the wall clock in 20 ms steps. Sleeping between idles lets other
        // threads post their work to the looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
