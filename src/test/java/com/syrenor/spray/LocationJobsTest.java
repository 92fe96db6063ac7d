/*
 * Drives the main tabs under Robolectric to check how location problems are shown over the radar
 * and then cleared. Each test logs a user in, reaches the tabs, opens the radar tab through
 * openRadar and reads the LocationIssueView found there. The first test covers the permission
 * request and its grant, which must come before a LocationService is started. The second covers
 * location switched off on the device and back on across a pause and resume of the tabs.
 */
package com.syrenor.spray;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;

import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.widget.LocationIssueView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main tabs ask for the location permission and show the location issue view over the radar
 * while location can't be used.
 */
public class LocationJobsTest extends SprayTestCase {
    /**
     * Both location permissions, in the order the tabs are expected to request them;
     * assertArrayEquals also compares order, and the same array is later granted and passed back
     * as the permission result.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void tabsAskForLocationAndStartTheServiceOnceGranted() throws Exception {
        loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        // Only the last permission request is read, so the location request must be the latest the
        // tabs made; its requestCode is reused below so the result answers that same request.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        LocationIssueView issue = openRadar(tabs);
        assertTrue(issue.getShown());
        assertEquals(2, issue.getIssueType());
        // Its button leads to the app's settings, where the permission can be given.
        issue.findViewById(R.id.button).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the button click must
        // be the most recent activity start before this line.
        Intent appSettings = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:com.syrenor.spray", appSettings.getDataString());

        // The permission is granted on the shadow application before the result is delivered, so
        // the app's own permission state matches the granted results handed to the tabs next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        tabs.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(tabs).getNextStartedService().getComponent().getClassName());
        // The issue view was captured before the grant, so this waits on that same view object
        // going hidden.
        waitFor("the issue view to go", () -> !issue.getShown());
    }

    @Test
    public void locationOffShowsTheIssueViewUntilTheUserTurnsItOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // Location is switched off only after both permissions are granted, so the disabled
        // location is the one problem left for the issue view to show.
        shadowOf(locationManager).setLocationEnabled(false);
        loggedInUser("5550001", "Ann");
        // Unlike the first test, this starts from the splash, and the tabs are built from the
        // intent the splash started, so they run under an ActivityController whose lifecycle the
        // test can drive.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to move on", splash::isFinishing);
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        LocationIssueView issue = openRadar(tabs.get());
        assertTrue(issue.getShown());
        assertEquals(1, issue.getIssueType());

        issue.findViewById(R.id.button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tabs.get()).getNextStartedActivity().getAction());
        // The tabs are paused and stopped before location is enabled, then restarted and resumed,
        // like a return from the settings screen; the view is expected to go only after that
        // lifecycle pass.
        tabs.pause().stop();
        shadowOf(locationManager).setLocationEnabled(true);
        tabs.restart().start().resume();
        waitFor("the issue view to go", () -> !issue.getShown());
    }

    /** Taps the radar tab, which opens the full-screen radar that the issue view covers. */
    private static LocationIssueView openRadar(TabsActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(2).getCustomView().performClick();
        // The cast fails if a view of another type holds this id.
        return (LocationIssueView) tabs.findViewById(R.id.view_fullscreen_location_issue_view);
    }
}
