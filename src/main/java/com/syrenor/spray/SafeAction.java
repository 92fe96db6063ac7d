/*
 * Adapts an Action1 to SafeSubscriber: each item goes to the action, errors are only logged by the
 * base class, and completion is ignored.
 */
package com.syrenor.spray;

import rx.functions.Action1;

public class SafeAction<T> extends SafeSubscriber<T> {
    private Action1<T> action;

    public SafeAction(Action1<T> action) {
        this.action = action;
    }

    @Override
    public void next(T t) {
        action.call(t);
    }

    @Override
    public void error(Throwable throwable) {
    }

    @Override
    public void completed() {
    }
}
