/*
 * A compact detail-style spray view that can fade itself in and out. setVisibilityWithAnimation
 * picks a 200 ms alpha animation. Showing makes the view visible first and fades from 0 to 1;
 * hiding fades from 1 to 0 and sets GONE only when the fade ends. runningAnimation holds the
 * current set, so each new request cancels the previous one before starting.
 */
package com.syrenor.spray.ui.widget.sprayview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.syrenor.spray.ui.modules.detailviews.DetailsSprayView;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.peoplejoinedview.PeopleJoinedAvatarView;

public class CompactSprayView extends DetailsSprayView {

    /**
     * The animation started last. It is cancelled when a new show or hide begins, so two fades
     * never compete for alpha.
     */
    private AnimatorSet runningAnimation;

    public CompactSprayView(Context context) {
        super(context);
    }

    public CompactSprayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompactSprayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void loadViews() {
        LayoutInflater.from(getContext()).inflate(2130903089, this);

        avatarView = (AvatarView) findViewById(2131689708);
        fullMessageDetailViewText = (CustomTextView) findViewById(2131689709);
        // The message text is shown from the start in this layout rather than per model.
        fullMessageDetailViewText.setVisibility(VISIBLE);
        peopleJoinedAvatarView = (PeopleJoinedAvatarView) findViewById(2131689710);

        detailsFacebookButton = (CustomButton) findViewById(2131689711);
        detailsFacebookButton.setOnClickListener(this);
        detailsTwitterButton = (CustomButton) findViewById(2131689712);
        detailsTwitterButton.setOnClickListener(this);
    }

    public void setVisibilityWithAnimation(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                showAnimation();
                break;
            // INVISIBLE requests are ignored, leaving visibility and alpha unchanged.
            case View.INVISIBLE:
                break;
            case View.GONE:
                hideAnimation();
                break;
        }
    }

    private void showAnimation() {
        if (runningAnimation != null) runningAnimation.cancel();
        // Visibility is set before fading in so the view is drawn while its alpha rises.
        setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.play(createAlphaAnimation(0f, 1f, null));
        runningAnimation = set;
        set.start();
    }

    private void hideAnimation() {
        if (runningAnimation != null) runningAnimation.cancel();
        AnimatorSet set = new AnimatorSet();
        set.play(createAlphaAnimation(1f, 0f, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling an Android animator also calls onAnimationEnd. So a hide interrupted
                // by a show sets GONE just before the show sets VISIBLE again.
                setVisibility(View.GONE);
            }
        }));
        runningAnimation = set;
        set.start();
    }

    private ObjectAnimator createAlphaAnimation(float fromAlpha, float toAlpha, AnimatorListenerAdapter listener) {
        // Animates this view's alpha property, looked up by name.
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(this, "alpha", fromAlpha, toAlpha);
        hideAnim.setDuration(200);
        if (listener != null) {
            hideAnim.addListener(listener);
        }
        return hideAnim;
    }

    /**
     * Destroys the joined-avatars view and clears the share buttons' listeners, then drops the
     * references so later calls find null fields.
     */
    @Override
    public void destroy() {
        if (peopleJoinedAvatarView != null) {
            peopleJoinedAvatarView.destroy();
            peopleJoinedAvatarView = null;
        }
        if (detailsFacebookButton != null) {
            detailsFacebookButton.setOnClickListener(null);
            detailsFacebookButton = null;
        }
        if (detailsTwitterButton != null) {
            detailsTwitterButton.setOnClickListener(null);
            detailsTwitterButton = null;
        }
    }
}
