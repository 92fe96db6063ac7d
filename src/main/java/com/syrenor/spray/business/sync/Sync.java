/*
 * Base for sync services. It holds an active flag that subclasses use to gate polling and a busy
 * flag that observers can watch. Both flags start false, and each one replays its latest value to
 * new subscribers.
 */
package com.syrenor.spray.business.sync;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public abstract class Sync {
    protected BehaviorSubject<Boolean> active = BehaviorSubject.create(false);
    private BehaviorSubject<Boolean> busy = BehaviorSubject.create(false);

    protected void markAsBusy() {
        busy.onNext(true);
    }

    protected void markAsNotBusy() {
        busy.onNext(false);
    }

    public Observable<Boolean> isBusy() {
        return busy;
    }

    public void setActive(final boolean isActive) {
        active.onNext(isActive);
    }
}
