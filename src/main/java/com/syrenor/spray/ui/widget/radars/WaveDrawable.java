/*
 * Draws one expanding, fading radar wave as a filled gradient circle with an outline, centered in
 * the drawable's bounds. startAnimation builds two ObjectAnimators that run together and repeat:
 * one drives waveScale from 0 to 1 and the other drives alpha from 100 to 0. Each alpha step
 * invalidates the drawable, and draw reads both fields to size and fade the circle. Interpolators
 * and delay are read when startAnimation runs, so they must be set first.
 */
package com.syrenor.spray.ui.widget.radars;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

public class WaveDrawable extends Drawable {

    /**
     * Default duration in milliseconds of one wave cycle.
     */
    private static final int ANIMATION_TIME = 3000;
    private static final int ANIMATION_START_ALPHA = 100;
    private static final int ANIMATION_END_ALPHA = 0;
    private static final float ANIMATION_START_SCALE = 0.0f;
    private static final float ANIMATION_END_SCALE = 1.0f;
    /**
     * Gradient stops as fractions of the current radius: insideColor stays solid out to 75% and
     * then blends to white at the edge.
     */
    private static final float INSIDE_GRADIENT_RADIUS = 0.75f;
    private static final float OUTSIDE_GRADIENT_RADIUS = 1.0f;
    private static final float STROKE_ALPHA_MULTIPLIER = 0.7f;
    private final int outsideColor;
    private final int radius;
    private final int insideColor;
    private final Paint fillWavePaint;
    private final Paint strokeWavePaint;
    private Animator animator;
    private AnimatorSet animatorSet;
    private Interpolator waveInterpolator;
    private Interpolator alphaInterpolator;
    /**
     * Written by the animators through setAlpha and setWaveScale, and read in draw.
     */
    protected int alpha;
    protected float waveScale;
    private int animationTime = ANIMATION_TIME;
    private final int[] gradientColors;
    private final float[] gradientColorsStops;
    private long delay = 0;

    public WaveDrawable(int insideColor, int outsideColor, int radius) {
        this(insideColor, outsideColor, radius, ANIMATION_TIME);
    }

    public WaveDrawable(int insideColor, int outsideColor, int radius, int animationTime) {
        this.outsideColor = outsideColor;
        this.insideColor = insideColor;
        this.radius = radius;

        this.waveScale = ANIMATION_START_SCALE;
        // Full opacity until the alpha animator takes over; it has no effect while waveScale is
        // still 0, because draw skips.
        this.alpha = 255;
        this.animationTime = animationTime;

        fillWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient shader set in draw overrides this color, but the paint's alpha still
        // applies.
        fillWavePaint.setColor(outsideColor);
        fillWavePaint.setAlpha(alpha);
        fillWavePaint.setAntiAlias(true);
        fillWavePaint.setStyle(Paint.Style.FILL);

        strokeWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWavePaint.setColor(outsideColor);
        strokeWavePaint.setAlpha(alpha);
        strokeWavePaint.setAntiAlias(true);
        strokeWavePaint.setStrokeWidth(4f);
        strokeWavePaint.setStyle(Paint.Style.STROKE);

        animatorSet = new AnimatorSet();

        gradientColors = new int[]{insideColor, Color.WHITE};
        gradientColorsStops = new float[]{INSIDE_GRADIENT_RADIUS, OUTSIDE_GRADIENT_RADIUS};


    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn at scale 0 or with a non-positive radius.
        if (waveScale > ANIMATION_START_SCALE && radius > 0) {


            Rect bounds = getBounds();

            // Example: radius 120 at scale 0.5 gives a circle of radius 60.
            float newRadius = radius * waveScale;

            fillWavePaint.setAlpha(alpha);
            // A new gradient is built each frame because its radius follows the current scale.
            fillWavePaint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), newRadius, gradientColors, gradientColorsStops, Shader.TileMode.CLAMP));
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), newRadius, fillWavePaint);

            // Example: alpha 100 gives the outline an alpha of 70, keeping it fainter than the
            // fill.
            strokeWavePaint.setAlpha((int) (alpha * STROKE_ALPHA_MULTIPLIER));
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), newRadius, strokeWavePaint);
        }
    }

    /**
     * A delay or interpolator set after this call applies only to the next start.
     */
    public void startAnimation() {
        animator = generateAnimation();
        animator.setStartDelay(delay);
        animator.start();
    }

    public void stopAnimation() {
        // Does nothing before the first start or once the animation has stopped.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    public boolean isAnimationRunning() {
        return animator != null ? animator.isRunning() : false;
    }


    /**
     * Both animators share the same duration and repeat settings, so scale and fade stay in step
     * within each cycle.
     */
    private Animator generateAnimation() {
        ObjectAnimator waveAnimator = getWaveAnimator();
        ObjectAnimator alphaAnimator = getAlphaAnimator();

        animatorSet.playTogether(waveAnimator, alphaAnimator);
        return animatorSet;
    }

    private ObjectAnimator getWaveAnimator() {
        // Animates through setWaveScale, which ObjectAnimator finds by reflection on the property
        // name, so renaming that setter stops the wave.
        ObjectAnimator waveAnimator = ObjectAnimator.ofFloat(this, "waveScale", ANIMATION_START_SCALE, ANIMATION_END_SCALE);
        waveAnimator.setDuration(animationTime);
        if (waveInterpolator != null) {
            waveAnimator.setInterpolator(waveInterpolator);
        }
        waveAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        waveAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        return waveAnimator;
    }

    private ObjectAnimator getAlphaAnimator() {
        // Drives the overridden setAlpha, whose invalidateSelf redraws each frame for both
        // properties.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "alpha", ANIMATION_START_ALPHA, ANIMATION_END_ALPHA);
        alphaAnimator.setDuration(animationTime);
        if (alphaInterpolator != null) {
            alphaAnimator.setInterpolator(alphaInterpolator);
        }
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        return alphaAnimator;
    }

    public void setWaveInterpolator(Interpolator waveInterpolator) {
        this.waveInterpolator = waveInterpolator;
    }

    public void setAlphaInterpolator(Interpolator alphaInterpolator) {
        this.alphaInterpolator = alphaInterpolator;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * This is also the public Drawable alpha hook, so the running alpha animation overwrites an
     * outside setAlpha call.
     */
    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillWavePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Public, as the wave animator finds only a public setter. No invalidate here; the alpha
     * animator runs alongside and triggers the redraw.
     */
    public void setWaveScale(float scale) {
        this.waveScale = scale;
    }

    protected float getWaveScale() {
        return this.waveScale;
    }
}
