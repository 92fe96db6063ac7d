/*
 * Adapts RxJava Action1 callbacks to the SafeSubscriber hooks next, error and completed. Only the
 * next action must be set; error and completed are skipped when their actions are null, as with
 * the one-argument constructor. Completed passes null as its Void value.
 */
package com.syrenor.spray;

import rx.functions.Action1;

public class ActionSub<T> extends SafeSubscriber<T> {

    private Action1<T> nextAction;

    private Action1<Throwable> errorAction;

    private Action1<Void> completedAction;

    public ActionSub(Action1<T> nextAction) {
        this.nextAction = nextAction;
    }

    public ActionSub(Action1<T> nextAction, Action1<Throwable> actionError, Action1<Void> completedAction) {
        this.nextAction = nextAction;
        this.errorAction = actionError;
        this.completedAction = completedAction;
    }

    @Override
    public void next(T t) {
        nextAction.call(t);
    }

    @Override
    public void error(Throwable throwable) {
        if (errorAction != null) {
            errorAction.call(throwable);
        }
    }

    @Override
    public void completed() {
        if (completedAction != null) {
            completedAction.call(null);
        }
    }
}
