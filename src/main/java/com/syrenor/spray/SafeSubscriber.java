/*
 * Rx subscriber base that passes onNext, onError and onCompleted on to the abstract next, error
 * and completed methods. Any Exception those methods throw is caught and logged under the SPRAY
 * tag, so it does not escape into the stream. A Throwable that is not an Exception, such as an
 * Error, is not caught. An error from the Observable is logged before error runs.
 */
package com.syrenor.spray;

import android.util.Log;

import rx.Subscriber;

public abstract class SafeSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
        try {
            completed();
        } catch (Exception e) {
            Log.e("SPRAY", "Exception thrown while evaluating onCompleted call", e);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        Log.e("SPRAY", "Exception thrown from an Observable", throwable);
        try {
            error(throwable);
        } catch (Exception e) {
            Log.e("SPRAY", "Exception thrown while evaluating onError call", e);
        }
    }

    @Override
    public void onNext(T t) {
        try {
            next(t);
        } catch (Exception e) {
            Log.e("SPRAY", "Exception thrown while evaluating onNext call", e);
        }
    }

    public abstract void next(T t);

    public abstract void error(Throwable throwable);

    public abstract void completed();
}
