package com.syrenor.spray;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        String bob = user("5550002", "Bob", 52.2300, 21.0110);
        String cid = user("5550003", "Cid", 52.2310, 21.0120);
        user("5550004", "Dan", 52.2300, 21.0100);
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
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);

        waitFor("the location on the server", () -> rest("/classes/Location").optJSONArray("results").length() == 1);
        JSONObject saved = rest("/classes/Location").getJSONArray("results").getJSONObject(0);
        assertEquals(me.getObjectId(), saved.getJSONObject("user").getString("objectId"));
        assertEquals(52.2297, saved.getJSONObject("coords").getDouble("latitude"), 1e-6);
        assertEquals(21.0122, saved.getJSONObject("coords").getDouble("longitude"), 1e-6);
        // Two followed users are around (the third person is no contact): the radar counts 1 to 2.
        View wheel = tabs.findViewById(R.id.view_fullscreen_people_around_view).findViewById(R.id.number_of_people_wheel);
        waitFor("the radar's count of people around", () -> texts(wheel).equals(Arrays.asList("1", "2")));
    }

    /** The app ran on this device before, so its first-launch welcome chat is behind it. */
    private static void appRanBefore() {
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).isAppNewVersionRunForTheFirstTime();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static JSONObject rest(String path) {
        try {
            return new JSONObject(server("GET", path, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A user who was last seen at the given place. */
    private static String user(String phone, String name, double latitude, double longitude) throws Exception {
        return new JSONObject(server("POST", "/users", "{\"username\":\"" + phone + "\",\"password\":\""
                + UserUtils.getUserPassword(phone) + "\",\"displayName\":\"" + name + "\",\"lastLocationCoords\":"
                + "{\"__type\":\"GeoPoint\",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}}"))
                .getString("objectId");
    }

    private static String pointer(String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}";
    }
}
