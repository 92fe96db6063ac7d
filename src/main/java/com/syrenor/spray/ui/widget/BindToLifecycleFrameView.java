/*
 * A frame layout base class whose subclasses pass their Rx streams through bindToLifecycle.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.trello.rxlifecycle.RxLifecycle;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class BindToLifecycleFrameView extends FrameLayout {

    public BindToLifecycleFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BindToLifecycleFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BindToLifecycleFrameView(Context context) {
        super(context);
    }

    protected <T> Observable<T> bindToLifecycle(Observable<T> observable) {
        // Buffers emissions the subscriber cannot keep up with, delivers them on the Android main
        // thread, and ends the subscription once this view is detached from its window.
        return observable.onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycle.<T>bindView(this));
    }
}
