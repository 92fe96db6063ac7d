package com.syrenor.spray.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;

/**
 * Reports screens and events to Google Analytics through one tracker.
 */
public class AnalyticsProvider {

    /**
     * The app's property id is not known here. With this placeholder id the hits are built and
     * checked but never sent (dry run).
     */
    private static final String TRACKING_ID = "UA-00000000-0";

    private final Tracker tracker;

    @Inject
    public AnalyticsProvider(Application application) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
        analytics.setDryRun(true);
        tracker = analytics.newTracker(TRACKING_ID);
    }

    public void sendScreen(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The event name is both the category and the action.
     */
    public void sendEvent(String event) {
        tracker.send(new HitBuilders.EventBuilder(event, event).build());
    }

    /**
     * The event name is the category and the parameter the action; the flag is sent as value 1
     * or 0. A null label is left out.
     */
    public void sendEventWithParams(String event, String param, String label, boolean value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(event, param)
                .setValue(value ? 1 : 0);
        if (label != null) {
            builder.setLabel(label);
        }
        tracker.send(builder.build());
    }
}
