/*
 * Switches between a compact height and the full screen height by animating its own layout height,
 * coordinated through a shared integer subject. A click expands it when it is not already full
 * screen and publishes FullScreenRadarFrameView.SHOWN as the expansion begins. An emission of 2 on
 * the same subject collapses it back to the tab layout height. isFullScreenShown changes only when
 * each animation ends.
 */
package com.syrenor.spray.ui.widget.radars;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syrenor.spray.FullScreenRadarVisibility;
import com.syrenor.spray.R;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import rx.subjects.BehaviorSubject;

public class SprayBoxRadarView extends FrameLayout implements View.OnClickListener {

    /**
     * Set only at the end of each animation, so it reports the finished state, not one in
     * progress.
     */
    private boolean isFullScreenShown;
    @Inject
    @FullScreenRadarVisibility
    private BehaviorSubject<Integer> fullScreenRadarVisibility;

    public SprayBoxRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SprayBoxRadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SprayBoxRadarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.spray_radar_view, this);
        RoboGuice.getInjector(getContext()).injectMembers(this);

        setOnClickListener(this);
        // As a BehaviorSubject it replays its latest value on subscribe, so a stored 2 collapses
        // the view right after construction; values other than 2 are ignored.
        fullScreenRadarVisibility.subscribe(new OnNextSubscriber<Integer>() {
            @Override
            public void next(Integer code) {
                switch (code){
                    case 2:
                        hideFullscreenRadarAnimation();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(!isFullScreenShown)
            showFullscreenRadarAnimation();
    }

    public void showFullscreenRadarAnimation() {
        // The view's context must be an Activity, or the cast throws; the start height is the
        // current measured height, so a view partway through collapsing expands from where it
        // stands.
        ValueAnimator anim = ValueAnimator.ofInt(getMeasuredHeight(),
                DeviceUtils.getScreenHeight((Activity)getContext()));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                changeHeight(valueAnimator);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Published at the start, so listeners can react while the view grows.
                fullScreenRadarVisibility.onNext(FullScreenRadarFrameView.SHOWN);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFullScreenShown = true;
            }
        });
        anim.setDuration(500);
        anim.start();
    }

    public void hideFullscreenRadarAnimation() {
        // The collapse target comes from the tab_layout_height dimension, which getDimension
        // converts to pixels and the cast truncates to int.
        ValueAnimator anim = ValueAnimator.ofInt(getMeasuredHeight(), (int) getResources().getDimension(R.dimen.tab_layout_height));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                changeHeight(valueAnimator);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isFullScreenShown = false;
            }
        });
        anim.setDuration(300);
        anim.start();
    }

    /**
     * Layout params are null until the view has a parent, and then the frame is skipped;
     * setLayoutParams requests the new layout. Example: halfway through an expansion from 200 to
     * 1000 pixels with the default interpolator, val is 600.
     */
    private void changeHeight(ValueAnimator valueAnimator){
        int val = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = val;
            setLayoutParams(layoutParams);
        }
    }
}
