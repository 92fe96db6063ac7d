/*
 * Slides a full-screen sheet down from above the screen and back up again, driven by SHOW and HIDE
 * actions on an injected BehaviorSubject. Construction injects members, adds a radar child, then
 * subscribes. Each action runs a 300 ms ObjectAnimator on the view's y property. Clickability
 * follows the animation, so the sheet takes clicks only after it has fully slid in.
 */
package com.syrenor.spray.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.spray.TopSheetViewVisibility;
import com.syrenor.spray.ui.widget.radars.FullScreenRadarFrameView;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import rx.subjects.BehaviorSubject;

public class TopSheetView extends BindToLifecycleFrameView {

    public TopSheetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TopSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopSheetView(Context context) {
        super(context);
        init();
    }

    /**
     * Filled by RoboGuice in init and null until injectMembers runs.
     */
    @TopSheetViewVisibility
    @Inject
    private BehaviorSubject<TopSheetView.Action> topSheetViewVisibilityObservable;

    private void init() {
        // Must come before the subscription below, which reads the injected subject.
        RoboGuice.getInjector(getContext()).injectMembers(this);
        // The sheet is not clickable until a show animation has finished.
        setClickable(false);
        setRadarView();
        // A BehaviorSubject passes its latest action to each new subscriber, so a sheet created
        // after SHOW was emitted slides in at once.
        bindToLifecycle(topSheetViewVisibilityObservable)
                .subscribe(new OnNextSubscriber<TopSheetView.Action>() {
                    @Override
                    public void next(TopSheetView.Action action) {
                        switch (action) {
                            case SHOW:
                                showView();
                                break;
                            case HIDE:
                                hideView();
                                break;
                            // INITIALIZED and any other action leave the sheet as it is.
                            default:
                                break;
                        }
                    }
                });
    }

    public void showView() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Animates y from minus the screen height, e.g. -1920 on a 1920-pixel-tall screen, down to
        // 0. The cast means the view's context must be an Activity.
        ObjectAnimator rotationAnim = ObjectAnimator
                .ofFloat(this, "y",
                        new float[] {
                                DeviceUtils.getScreenHeight((Activity) getContext()) * -1,
                                0f
                        });
        rotationAnim.setDuration(300);
        rotationAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible as the slide starts, so the sheet is seen entering from above.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The sheet becomes clickable only after the slide-in ends.
                setClickable(true);
            }
        });

        animatorSet.play(rotationAnim);
        animatorSet.start();
    }

    public void hideView() {
        // Turned off before the slide, so the sheet stops taking clicks while it leaves.
        setClickable(false);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator rotationAnim = ObjectAnimator
                .ofFloat(this, "y",
                        new float[] {
                                0f,
                                DeviceUtils.getScreenHeight((Activity) getContext()) * -1
                        });
        rotationAnim.setDuration(300);
        rotationAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE rather than GONE, so the sheet keeps its layout space while hidden.
                setVisibility(View.INVISIBLE);
            }
        });

        animatorSet.play(rotationAnim);
        animatorSet.start();
    }

    /**
     * The subscriber in init does nothing for INITIALIZED.
     */
    public enum Action {SHOW, HIDE, INITIALIZED }

    public void setRadarView() {
        // Each call adds another radar child; init calls it once per construction.
        FullScreenRadarFrameView fullScreenRadarFrameView = new FullScreenRadarFrameView(getContext());
        addView(fullScreenRadarFrameView);
    }
}
