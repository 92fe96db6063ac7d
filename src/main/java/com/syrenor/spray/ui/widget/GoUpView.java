/*
 * A frame that inflates widget_go_up_view and, over 200 ms, slides it in from above or out upward
 * when its visibility changes between GONE and VISIBLE. animationEnded blocks new requests while a
 * slide runs, so calls made during an animation are dropped rather than queued.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.syrenor.spray.R;

public class GoUpView extends FrameLayout {

    private boolean animationEnded = true;

    public GoUpView(Context context) {
        super(context);
        init(context);
    }

    public GoUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GoUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_go_up_view, this);
    }

    public void setVisibilityWithAnimation(final int visibility) {

        // Only GONE to VISIBLE and VISIBLE to GONE are animated; INVISIBLE and requests that match
        // the current state are ignored.
        if (this.animationEnded) {
            if (visibility == VISIBLE && getVisibility() == View.GONE) {
                createTranslateAnimation(-200, 0, visibility);

            } else if (visibility == View.GONE && getVisibility() == View.VISIBLE) {
                createTranslateAnimation(0, -200, visibility);
            }
        }
    }

    private void createTranslateAnimation(float fromY, float toY, final int visibility) {
        this.animationEnded = false;

        // ABSOLUTE offsets are in pixels, so the view moves 200 px up whatever its own height, and
        // only Y changes.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, fromY, TranslateAnimation.ABSOLUTE, toY);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (visibility == VISIBLE) {
                    // Shown at the start so the slide-in can be seen, while hiding waits for the
                    // end so the slide-out can be seen.
                    setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnded = true;
                if (visibility == View.GONE) {
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(translateAnimation);
    }
}
