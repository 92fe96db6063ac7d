/*
 * Checks what the app does on broadcasts and lifecycle changes that come with no tap, against the
 * backend that SprayTestCase's helpers reach. One test switches the shadowed network off and on
 * and checks that rooms created while offline reach the tabs only after the network returns. One
 * sends boot-completed, runs the location service it starts, and checks for a GPS listener. One
 * posts a push, opens and then backgrounds the tabs, and checks that notifications, the
 * installation badge and the user's interaction date are reset or renewed. The helpers fake
 * connectivity, pump the looper in real time, and read the server through REST.
 */
package com.syrenor.spray;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android delivers while no screen asks for it: connectivity changes, boot, and the app
 * going to the background.
 */
public class BackgroundJobsTest extends SprayTestCase {

    @Test
    public void connectivityChangesTurnThePollersOffAndOn() throws Exception {
        UserParse me = loggedInUser("5550001", "Ann");
        String bob = user("5550002", "Bob");
        appRanBefore();
        TabsActivity tabs = startAtTabs();
        // Lets the start-up loads finish before the network goes, so a later absence can't come
        // from a slow first load.
        quietFor(3000);

        network(false);
        quietFor(1000);
        // Type 0 gives a spray and type 2 a private chat, the two kinds the tabs list.
        sentRoom(0, bob, me.getObjectId(), "Coffee at the corner?");
        sentRoom(2, bob, me.getObjectId(), "Hi Ann");
        // Six seconds of looper time and real time offline, long enough for a polling loop that
        // kept running to have shown either text.
        quietFor(6000);
        assertFalse(visibleTexts(tabs).contains("Coffee at the corner?"));
        assertFalse(visibleTexts(tabs).contains("Hi Ann"));

        network(true);
        // Polls until both texts show, so the test passes as soon as the pollers resume and fetch.
        waitFor("the polled spray and chat", () -> visibleTexts(tabs).contains("Coffee at the corner?")
                && visibleTexts(tabs).contains("Hi Ann"));
    }

    @Test
    public void bootCompletedStartsTheLocationServiceWhichFollowsTheDevicesLocation() {
        // Both location permissions are granted first, so a missing grant can't be what keeps the
        // GPS listener list empty.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued receivers, so the boot broadcast's handler has started its service
        // before the list is read.
        ShadowLooper.idleMainLooper();
        Intent started = null;
        // Scans every started service and keeps the one aimed at LocationService, as the boot may
        // start others too.
        for (Intent service : shadowOf(app()).getAllStartedServices()) {
            if (LocationService.class.getName().equals(service.getComponent().getClassName())) {
                started = service;
            }
        }
        assertNotNull(started);
        // Robolectric records a started service but doesn't run it, so the test creates it from
        // the captured intent and delivers one start command itself.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void goingToTheBackgroundClearsNotificationsAndBadgeAndRecordsTheInteraction() throws Exception {
        UserParse me = loggedInUser("5550001", "Ann");
        String bob = user("5550002", "Bob");
        String spray = sentRoom(0, bob, me.getObjectId(), "Coffee at the corner?");
        // A Parse push for a new spray from Bob, carrying the type, user, room and alert the app's
        // push handling reads.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName());
        push.putExtra("com.parse.Data", new JSONObject().put("type", "MessageOrSpray").put("user", bob)
                .put("room", spray).put("roomType", "Spray").put("alert", "Bob: Coffee at the corner?").toString());
        app().sendBroadcast(push);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor("the notification", () -> notifications.size() == 1);

        // Marks this version as run already, so the splash moves straight on to the tabs.
        appRanBefore();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the splash to move on", splash.get()::isFinishing);
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        // The splash has finished, so it is taken through to destroyed, leaving the tabs as the
        // one live screen.
        splash.pause().stop().destroy();
        waitFor("the app's use recorded", () -> rest("/users/" + me.getObjectId()).has("appInteractionDate"));
        // Keeps the first recorded date, so the last wait can tell a new write from the old one.
        String opened = interactionDate(me);
        waitFor("the installation", () -> rest("/installations").optJSONArray("results").length() == 1);
        String installation = rest("/installations").getJSONArray("results").getJSONObject(0).getString("objectId");
        // Puts a non-zero badge on the server, so the later wait shows that going to the
        // background is what clears it.
        server("PUT", "/installations/" + installation, "{\"badge\":3}");
        assertEquals(1, notifications.size());

        // Pause and stop without destroy is how a screen looks when the app goes to the
        // background.
        tabs.pause().stop();
        waitFor("the notifications cleared", () -> notifications.size() == 0);
        waitFor("the badge cleared", () -> rest("/installations/" + installation).optInt("badge") == 0);
        waitFor("the app's use recorded again", () -> !opened.equals(interactionDate(me)));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's Wi-Fi and mobile networks come or go, and Android says so. */
    private static void network(boolean available) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile get the same state, so when offline the app finds no network of either
        // kind.
        NetworkInfo.State state = available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = available ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, available, state));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, available, state));
        // Sent after both states are set, so any receiver that queries ConnectivityManager reads
        // the new state.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper for a while, for what must not happen. */
    private static void quietFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper's clock 20 ms and sleeps 20 ms of real time, so both
            // posted tasks and background threads move on. quietFor(1000) runs at most about 50
            // rounds.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static String interactionDate(UserParse user) {
        // The field is a Parse Date object whose iso text is compared. Call this only once the
        // field exists, as optJSONObject gives null before then.
        return rest("/users/" + user.getObjectId()).optJSONObject("appInteractionDate").optString("iso");
    }

    /** The app ran on this device before, so its first-launch welcome chat is behind it. */
    private static void appRanBefore() {
        // Only the call's side effect is wanted; its result is dropped.
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).isAppNewVersionRunForTheFirstTime();
    }

    private static JSONObject rest(String path) {
        try {
            // Wraps checked exceptions, so the method can be called inside waitFor lambdas.
            return new JSONObject(server("GET", path, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
