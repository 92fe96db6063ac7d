/*
 * Turns horizontal swipes across the tab strip into values pushed to an injected subject, while
 * other touches reach TabLayout as usual. A down records the start point and clears the flags.
 * Moves decide whether the gesture is a swipe and are never forwarded to super. An up or cancel
 * that ends a swipe emits the direction. The flags carry state between events, so each gesture
 * relies on starting with a down.
 */
package com.syrenor.spray.ui.modules.tabs;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.syrenor.spray.SprayTabLayoutOnSwipe;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import rx.subjects.PublishSubject;

public class CustomSprayTabLayout extends TabLayout {
    @Inject
    @SprayTabLayoutOnSwipe
    private PublishSubject<Integer> sprayTabLayoutOnSwipe;
    private int mSlop;
    private boolean mSwiping;
    /**
     * Set only when a qualifying move lies right of the down point, and kept until the next down
     * even if the finger then returns left.
     */
    private boolean mSwipeLeft;
    private float mDownX, mDownY;


    public CustomSprayTabLayout(Context context) {
        super(context);
        init();
    }

    public CustomSprayTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSprayTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor, so the subject is injected and the slop read before any touch
     * arrives.
     */
    private void init() {
        RoboGuice.getInjector(getContext()).injectMembers(this);


        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwipeLeft = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A finished swipe emits 1 if the finger moved right and -1 otherwise. It then
                // hands super a cancel instead of this event, so the lifted finger cannot also
                // select a tab.
                if (mSwiping) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (mSwipeLeft) {
                        sprayTabLayoutOnSwipe.onNext(1);
                        return handled;
                    }
                    sprayTabLayoutOnSwipe.onNext(-1);
                    return handled;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // Example with a slop of 16: 40 across and 15 down is a swipe (40 > 16, 20 > 15),
                // while 40 across and 25 down is not.
                float xDelta = Math.abs(x - mDownX);
                float yDelta = Math.abs(y - mDownY);
                // a mostly horizontal move beyond the touch slop counts as a swipe
                if (xDelta > mSlop && xDelta / 2f > yDelta) {
                    if (x > mDownX) {
                        mSwipeLeft = true;
                    }
                    mSwiping = true;
                    handled = true;
                }
                return handled;
        }
        // Handled is always false here, so downs, endings of non-swipe gestures and any other
        // actions go to super unchanged.
        if (!handled) {
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }
}
