/*
 * SafeSubscriber base whose completed and error do nothing, so errors are silently dropped.
 */
package com.syrenor.spray.util;

import com.syrenor.spray.SafeSubscriber;

public abstract class OnNextSubscriber<T> extends SafeSubscriber<T> {

    @Override
    public void completed() {
    }

    @Override
    public void error(Throwable e) {
    }

}
