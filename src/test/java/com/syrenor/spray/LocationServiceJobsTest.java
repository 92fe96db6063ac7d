/*
 * Checks end to end that a device location handed to the LocationService reaches the local server
 * and that the followed people around it reach the radar. The test seeds users and Location rows
 * through the server helper, grants location on the tabs, builds the started service by hand with
 * Robolectric, then feeds fixes to the shadow LocationManager. Results are read back as Parse REST
 * JSON through rest, locations and pointer, and on screen through texts, which gathers every
 * non-empty TextView text under a view in depth-first order. appRanBefore is called before
 * startAtTabs.
 */
package com.syrenor.spray;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrenor.spray.api.LocationApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location service started from the main tabs: the device's location goes to the server and
 * the people around it to the radar.
 */
public class LocationServiceJobsTest extends SprayTestCase {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void deviceLocationReachesTheServerAndTheRadarsCountOfPeopleAround() throws Exception {
        UserParse me = loggedInUser("5550001", "Ann");
        // Three users are seeded with Location rows close to the coming fix; only the first two
        // are added to the logged-in user's friends relation below, so the radar should count two
        // and leave the third out.
        String bob = user("5550002", "Bob", 52.2300, 21.0110);
        String cid = user("5550003", "Cid", 52.2310, 21.0120);
        user("5550004", "Dan", 52.2300, 21.0100);
        // A single AddRelation operation puts pointers to both followed users into the logged-in
        // user's friends relation.
        server("PUT", "/users/" + me.getObjectId(), "{\"friends\":{\"__op\":\"AddRelation\",\"objects\":["
                + pointer(bob) + "," + pointer(cid) + "]}}");

        appRanBefore();
        TabsActivity tabs = startAtTabs();
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        tabs.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(tabs).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent, created, then given a start command with flags 0 and start id 1.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setAccuracy(8);
        // Wall-clock time and elapsed realtime are both set to now; the second fix below adds one
        // minute to each, so the two fixes are ordered in both clocks.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands this fix to the location listeners registered with it.
        shadowOf(locationManager).simulateLocation(here);

        // Only rows pointing at this user are counted, so the other users' seeded rows never
        // count; a length of 1 means the first fix was saved.
        waitFor("the location on the server", () -> locations(me.getObjectId()).length() == 1);
        JSONObject saved = locations(me.getObjectId()).getJSONObject(0);
        assertEquals(me.getObjectId(), saved.getJSONObject("user").getString("objectId"));
        // The 1e-6 tolerance allows for the double values passing through JSON.
        assertEquals(52.2297, saved.getJSONObject("coords").getDouble("latitude"), 1e-6);
        assertEquals(21.0122, saved.getJSONObject("coords").getDouble("longitude"), 1e-6);
        // Two followed users are around (the third person is no contact): the radar counts 1 to 2.
        View wheel = tabs.findViewById(R.id.view_fullscreen_people_around_view).findViewById(R.id.number_of_people_wheel);
        // texts walks the wheel in child order, so the list must be exactly "1" then "2", with no
        // other non-empty text inside the wheel.
        waitFor("the radar's count of people around", () -> texts(wheel).equals(Arrays.asList("1", "2")));

        // On the full-screen radar, one person selected: the nearest, Bob, is 88 m away, shown in
        // feet in the US locale the tests run in.
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(2).getCustomView().performClick();
        View radar = tabs.findViewById(R.id.view_fullscreen_people_around_view);
        // The expected distance text depends on the locale the tests run in, as the comment above
        // notes.
        radar.findViewById(R.id.number_of_people_arrow_down).performClick();
        waitFor("the nearest person's distance", () -> texts(radar).contains("Nearest person: 290 ft"));

        // The phone moves far away: its last location is then the new one.
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(54.3520);
        there.setLongitude(18.6466);
        there.setAccuracy(8);
        // 60000 ms and 60000000000 ns are both one minute, so the wall-clock and elapsed-realtime
        // stamps of the second fix stay consistent with each other.
        there.setTime(here.getTime() + 60000);
        there.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 60000000000L);
        shadowOf(locationManager).simulateLocation(there);
        // The new fix is expected as a second row, not an update of the first, so the count goes
        // from 1 to 2.
        waitFor("the new location on the server", () -> locations(me.getObjectId()).length() == 2);
        LocationApi locationApi = RoboGuice.getInjector(tabs).getInstance(LocationApi.class);
        // The last location is read blocking; it must be the newer fix at 54.3520, not the first
        // at 52.2297.
        assertEquals(54.3520, locationApi.getLastLocation().toBlocking().first().getLocation().getLatitude(), 1e-6);
    }

    /** The app ran on this device before, so its first-launch welcome chat is behind it. */
    private static void appRanBefore() {
        // Only the side effect of this call is wanted; its boolean result is dropped.
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).isAppNewVersionRunForTheFirstTime();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty texts are skipped, so blank labels never appear in the lists the test compares.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in index order, so the result follows the depth-first
                // layout order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static JSONObject rest(String path) {
        try {
            // Sends a GET with no body; any failure, including a reply that is not JSON, becomes a
            // RuntimeException, so locations can be called from lambdas without declaring checked
            // exceptions.
            return new JSONObject(server("GET", path, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A user whose phone was last at the given place. */
    private static String user(String phone, String name, double latitude, double longitude) throws Exception {
        // The password is derived from the phone number by UserUtils.getUserPassword; the objectId
        // from the reply identifies the new user.
        String id = new JSONObject(server("POST", "/users", "{\"username\":\"" + phone + "\",\"password\":\""
                + UserUtils.getUserPassword(phone) + "\",\"displayName\":\"" + name + "\"}")).getString("objectId");
        // The Location row links to the new user through a _User pointer and stores the place as a
        // GeoPoint.
        server("POST", "/classes/Location", "{\"user\":" + pointer(id) + ",\"coords\":"
                + "{\"__type\":\"GeoPoint\",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}}");
        return id;
    }

    /** The user's locations on the server, newest first. */
    private static JSONArray locations(String user) {
        // order=-createdAt puts the newest row first, and the where clause is URL-encoded JSON
        // that matches the user pointer.
        return rest("/classes/Location?order=-createdAt&where="
                + URLEncoder.encode("{\"user\":" + pointer(user) + "}", StandardCharsets.UTF_8)).optJSONArray("results");
    }

    private static String pointer(String id) {
        // The id is put into the JSON without escaping, so it must not contain quotes.
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}";
    }
}
