/*
 * Wires RoboGuice into an rxlifecycle AppCompat activity by hand. onCreate takes the per-activity
 * injector, stores its event manager and injects non-view members before the superclass creates
 * the activity. View members are injected each time the support content changes. Every lifecycle
 * override then fires the matching RoboGuice event on that one event manager. Most overrides call
 * super first and fire afterwards, while onStop and onDestroy fire first and call super in a
 * finally block, so listeners still see the activity before it winds down.
 */
package com.syrenor.spray;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.syrenor.spray.util.AnalyticsProvider;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnNewIntentEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnRestartEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnSaveInstanceStateEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnConfigurationChangedEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * AppCompat activity with RoboGuice injection (@Inject, @ContentView, @InjectView and the
 * lifecycle events RoboGuice fires) and rxlifecycle binding.
 */
public class ObservableActivity extends RxAppCompatActivity implements RoboContext {
    /**
     * Assigned in onCreate before any event fires; every later override dereferences it, so none
     * of them may run before onCreate.
     */
    protected EventManager eventManager;
    /**
     * Backs RoboGuice's context scope for this activity; getScopedObjectMap hands out this same
     * map, so scope entries written through it land here.
     */
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<>();

    // Injecting it registers the listener that applies @ContentView on create.
    @Inject
    ContentViewListener ignored;

    /**
     * Filled by injectMembersWithoutViews in onCreate, so it is null in any code that runs before
     * that call.
     */
    @Inject
    protected AnalyticsProvider googleAnalyticsProvider;

    /**
     * The observable stops emitting at the lifecycle event matching the one it was bound in, e.g.
     * at onDestroy when bound in onCreate. Items are buffered under backpressure and delivered on
     * the main thread, so subscribers can touch views.
     */
    public <T> Observable<T> bindToLifecycle(Observable<T> observable) {
        // onBackpressureBuffer sits before observeOn so that a source faster than the main thread
        // is queued instead of overflowing observeOn's bounded buffer; compose comes last so the
        // lifecycle cut-off applies to what reaches the subscriber.
        return observable.onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread()).compose(this.<T>bindToLifecycle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final RoboInjector injector = RoboGuice.getInjector(this);
        // Fetched before anything can fire an event, because each lifecycle override fires on this
        // field.
        eventManager = injector.getInstance(EventManager.class);
        // Must precede the OnCreateEvent below, since injecting the ContentViewListener field is
        // what registers the listener that handles that event.
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        // Fired only after super.onCreate, so listeners see an activity the framework has already
        // created.
        eventManager.fire(new OnCreateEvent<>(this, savedInstanceState));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        eventManager.fire(new OnSaveInstanceStateEvent(this, outState));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        eventManager.fire(new OnRestartEvent(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent<>(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventManager.fire(new OnResumeEvent(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.fire(new OnPauseEvent(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        eventManager.fire(new OnNewIntentEvent(this));
    }

    @Override
    protected void onStop() {
        try {
            // Listeners hear the stop before the superclass stops; the finally makes super.onStop
            // run even if a listener throws, which Android requires of every onStop.
            eventManager.fire(new OnStopEvent(this));
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Order is destroy listeners, then the activity's injector, then super.onDestroy; the
            // nested finally blocks keep each later step running if an earlier one throws.
            eventManager.fire(new OnDestroyEvent<>(this));
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super applies the change, so the event carries both the old and the new
        // configuration.
        final Configuration currentConfig = getResources().getConfiguration();
        super.onConfigurationChanged(newConfig);
        eventManager.fire(new OnConfigurationChangedEvent<>(this, currentConfig, newConfig));
    }

    /**
     * Called once the content view is set, so @InjectView fields are filled here.
     */
    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // Runs again on every later content change, rebinding @InjectView fields to the new views,
        // and before the event so its listeners already see them.
        RoboGuice.getInjector(this).injectViewMembers(this);
        eventManager.fire(new OnContentChangedEvent(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventManager.fire(new OnActivityResultEvent(this, requestCode, resultCode, data));
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
