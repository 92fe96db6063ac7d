/*
 * Supplies the refresh tick stream: each get() builds a new Observable.interval that emits 0, 1, 2
 * and so on, one every interval milliseconds, using the period injected under @RefreshInterval.
 */
package com.syrenor.spray;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class RefreshTriggerProvider implements Provider<Observable<Long>> {

    private long interval;

    @Inject
    public RefreshTriggerProvider(@RefreshInterval Long interval) {
        this.interval = interval;
    }

    @Override
    public Observable<Long> get() {
        // With the 1000L bound in SprayModule, tick 0 arrives one second after subscribing, not at
        // once.
        return Observable.interval(interval, TimeUnit.MILLISECONDS);
    }
}
