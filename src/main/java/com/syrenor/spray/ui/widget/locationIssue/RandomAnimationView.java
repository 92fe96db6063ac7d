/*
 * A loading animation. While playing, it adds a sign image at a random spot every half second,
 * fades the image in and out, then removes it. startAnimation sets isPlaying and schedules a
 * runnable that reposts itself on the Handler. The loop continues until stopAnimation clears the
 * flag and empties the holder. Images placed near the centre are large; images near the edges are
 * small and dimmer. The size chosen also sets the image's type, and the type sets its peak alpha.
 */
package com.syrenor.spray.ui.widget.locationIssue;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrenor.spray.R;

import java.util.Random;

public class RandomAnimationView extends FrameLayout {

    private Random randomGenerator;
    /**
     * Created with the constructing thread's looper, so the runnable runs on that thread, normally
     * the UI thread.
     */
    private Handler addViewHandler = new Handler();

    private FrameLayout randomViewHolder;

    public RandomAnimationView(Context context) {
        super(context);
        init(context);
    }

    public RandomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RandomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private Runnable addViewRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked before adding and reposting, so after stopAnimation the next run
            // adds nothing and the loop ends.
            if (isPlaying) {
                addRandomlyImageView();
                addViewHandler.postDelayed(this, 500);
            }
        }
    };

    private boolean isPlaying = false;

    public void startAnimation() {
        isPlaying = true;
        // Any pending run is removed first, so calling startAnimation twice does not start two
        // loops.
        addViewHandler.removeCallbacks(addViewRunnable);
        addViewHandler.postDelayed(addViewRunnable, 500);
    }

    public void stopAnimation() {
        isPlaying = false;
        // This clears every image at once, including ones still mid-fade.
        randomViewHolder.removeAllViews();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_random_animation_loading, this);
        randomViewHolder = (FrameLayout) findViewById(R.id.random_view_holder);
        randomGenerator = new Random();
    }

    private void addRandomlyImageView() {
        // Does nothing while the view has no size yet, as happens before layout.
        if (getWidth() != 0 && getHeight() != 0) {
            Point position = getRandomPosition();
            Point size = getViewSizeByPosition(position);

            AnimatedView av = createViewBySize(size);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size.x, size.y);
            flp.leftMargin = correctX(position.x);
            flp.topMargin = position.y;
            randomViewHolder.addView(av.view, flp);

            animateView(av);
        }
    }

    private Point getViewSizeByPosition(Point position) {
        int marginX = getWidth() / 4;
        int marginY = getHeight() / 4;
        Point size = new Point(29, 75);

        // A point strictly inside the middle half on both axes gets 58x150; any other point gets
        // 29x75. For example, width 400 gives marginX 100, so x must lie between 101 and 299.
        if (position.x > marginX && position.x < getWidth() - marginX && position.y > marginY && position.y < getHeight() - marginY) {
            size.x = 58;
            size.y = 150;
        }
        return size;
    }

    private Point getRandomPosition() {
        // x falls in 0 to width-101 and y in 0 to height-101.
        int x = randomGenerator.nextInt(getWidth() - 100);
        int y = randomGenerator.nextInt(getHeight() - 100);
        return new Point(x, y);
    }

    private int correctX(int x) {
        int centerX = getWidth() / 2;
        // Pushes x 100 px away from the centre line. With width 400, x 250 becomes 350 and x 150
        // becomes 50. The second check sees the already shifted x, but a shifted right-half value
        // is still at or past the centre, so it is not moved back.
        if (x >= centerX) {
            x += 100;
        }

        if (x < centerX) {
            x -= 100;
        }

        return x;
    }

    private AnimatedView createViewBySize(Point p) {
        AnimatedView av = new AnimatedView();
        ImageView iv = new ImageView(getContext());
        iv.setBackgroundResource(R.drawable.loading_sign);
        av.view = iv;
        // The size decides the type. The 29 px wide size becomes type 2 at alpha 0.6; the larger
        // size becomes type 1 at full alpha.
        if (p.x == 29) {
            av.type = 2;
            av.view.setAlpha(0.6f);
        } else {
            av.type = 1;
        }
        return av;
    }

    private void animateView(final AnimatedView animatedView) {
        AnimatorSet as = new AnimatorSet();
        // The fade-in and a 1000 ms delay start together. The fade-out waits for both, so it
        // begins 1000 ms in, after the 600 ms fade-in. The listener on the fade-out removes the
        // view from the holder.
        as
                .play(createAlphaAnimation(animatedView.view, getAlphaValue(animatedView.type), 0.0f, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        randomViewHolder.removeViewInLayout(animatedView.view);
                    }
                }))
                .after(1000).after(createAlphaAnimation(animatedView.view, 0.0f, getAlphaValue(animatedView.type)));

        as.start();
    }

    private ObjectAnimator createAlphaAnimation(View v, float from, float to, AnimatorListenerAdapter l) {
        ObjectAnimator oa = createAlphaAnimation(v, from, to);
        oa.addListener(l);
        return oa;
    }

    private ObjectAnimator createAlphaAnimation(View v, float from, float to) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(v, "alpha", from, to);
        alphaAnimation.setDuration(600);
        return alphaAnimation;
    }

    private float getAlphaValue(int type) {
        return type == 2 ? 0.6f : 1.0f;
    }

    /**
     * Pairs an added image with its type: 1 for the large size, 2 for the small, dimmer one.
     */
    private class AnimatedView {
        public int type;
        public View view;
    }
}
