/*
 * Guice provider that turns Foreground listener callbacks into an Observable of Booleans: true
 * when the app becomes foreground, false when it goes to the background.
 */
package com.syrenor.spray;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;

import rx.Observable;
import rx.subjects.PublishSubject;

public class IsForegroundProvider implements Provider<Observable<Boolean>> {

    private Application application;

    @Inject
    public IsForegroundProvider(Application application) {
        this.application = application;
    }

    @Override
    public Observable<Boolean> get() {
        // Each get call creates a new PublishSubject and adds a new listener, so every injected
        // observable is separate; a PublishSubject replays nothing, so subscribers see only
        // changes after they subscribe.
        PublishSubject<Boolean> foregroundPublisher = PublishSubject.create();
        Foreground.get(application).addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                foregroundPublisher.onNext(true);
            }

            @Override
            public void onBecameBackground() {
                foregroundPublisher.onNext(false);
            }
        });
        return foregroundPublisher;
    }
}
