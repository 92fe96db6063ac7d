/*
 * SafeSubscriber base whose next and error do nothing, leaving only completion to handle.
 */
package com.syrenor.spray.util;

import com.syrenor.spray.SafeSubscriber;

public abstract class OnCompleteSubscriber<T> extends SafeSubscriber<T> {

    @Override
    public void next(T t) {
    }

    @Override
    public void error(Throwable e) {
    }

}
