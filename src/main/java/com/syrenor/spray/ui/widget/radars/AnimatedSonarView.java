package com.syrenor.spray.ui.widget.radars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.syrenor.spray.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class Simulate sonar view(or radar) animation
 */
public class AnimatedSonarView extends FrameLayout {

    /**
     * Color resource for the inside of the wave
     */
    private static final int INSIDE_GRADIENT_COLOR = R.color.primary_orange;
    /**
     * Defines outside color of wave
     */
    private static final int OUTSIDE_GRADIENT_COLOR = 0xFFFFFFFF;
    /**
     * Wave radius
     */
    private static final int WAVE_RADIUS = 400;
    /**
     * Contain waves
     */
    private List<WaveView> waveViewList;
    /**
     * First wave delay
     */
    private static final int WAVE_ANIMATION_DELAY = 1000;
    /**
     * Defines amount wave in one run
     */
    private static final int WAVE_COUNT = 3;

    /**
     * -1 means no radius yet. It is filled on the first global layout or by setWaveRadius.
     */
    private int radius = -1;

    /**
     * Time of wave animation
     */
    public static final int WAVE_ANIMATION_TIME = 3000;

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = () -> {
        updateRadius();
    };

    void updateRadius(){
        if (radius < 0) {
            // Computed only while radius is still the -1 sentinel, so a value from setWaveRadius
            // or an earlier layout is kept. Example: a root width of 1080 px gives 1080 * 0.95 / 2
            // = 513.
            radius = (int) (getRootView().getWidth() * (0.95f) / 2f);
        }
    }

    public AnimatedSonarView(Context context) {
        this(context, null);
    }

    public AnimatedSonarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedSonarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * start and create animation and make this view visible
     */
    public void startAnimation() {
        // Waves are built and started on the first call and again after the view was detached.
        // Every call makes the view visible again; running waves are left as they are.
        if (waveViewList == null) {
            initWaves();
            if (waveViewList.size() > 0) {
                for (WaveView waveView : waveViewList) {
                    waveView.startAnimation();
                }
            }
        }
        setVisibility(VISIBLE);
    }

    /**
     * stop animation and make this view invisible
     */
    public void stopAnimation() {
        // This only hides the view. The waves keep their animations until the view is detached.
        setVisibility(INVISIBLE);
    }


    /**
     * Create waves and add them all to this view
     */
    private void initWaves() {
        removeAllViews();
        waveViewList = new ArrayList<>();

        // The delays step by WAVE_ANIMATION_DELAY: 1000, 2000 and 3000 ms for three waves.
        for (int i = 1; i <= WAVE_COUNT; i++) {
            waveViewList.add(getWave(i * WAVE_ANIMATION_DELAY));
        }
        if (waveViewList != null && waveViewList.size() > 0) {
            for (WaveView waveView : waveViewList) {
                addView(waveView);
            }
        }
    }

    /**
     * Create new wave
     *
     * @param animationDelay delay for run this wave from first wave in millis
     * @return created wave, {@link WaveView}
     */
    private WaveView getWave(int animationDelay) {
        // The radius is read once here, so a later change does not reach waves that already exist.
        WaveDrawable waveDrawable = new WaveDrawable(
                getResources().getColor(INSIDE_GRADIENT_COLOR), OUTSIDE_GRADIENT_COLOR, radius, WAVE_ANIMATION_TIME);
        waveDrawable.setDelay(animationDelay);
        return new WaveView(getContext(), waveDrawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed so a detached view no longer receives layout callbacks.
        getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        if (waveViewList != null && waveViewList.size() > 0) {
            for (WaveView waveView : waveViewList) {
                waveView.stopAnimation();
            }
        }
        removeAllViews();
        waveViewList = null;
        super.onDetachedFromWindow();
    }

    public void setWaveRadius(int radius){
        this.radius = radius;
    }

    /**
     * Contain {@link WaveDrawable} object and use for draw wave
     */
    class WaveView extends View {
        /**
         * {@link WaveDrawable} object used as background of this view
         */
        private WaveDrawable waveDrawable;

        public WaveView(Context context, WaveDrawable waveDrawable) {
            super(context);
            this.waveDrawable = waveDrawable;
            if (waveDrawable != null) {
                setBackground(waveDrawable);
            }
        }

        /**
         * Start animation of draw wave
         */
        public void startAnimation() {
            if (waveDrawable != null) {
                // A hardware layer is used only while the wave animates and is dropped again in
                // stopAnimation.
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
                waveDrawable.startAnimation();
            }
        }

        /**
         * Stop Animation of draw wave
         */
        public void stopAnimation() {
            if (waveDrawable != null) {
                waveDrawable.stopAnimation();
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }
}
