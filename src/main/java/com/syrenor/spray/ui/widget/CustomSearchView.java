/*
 * Shows a search field beside an icon holder whose layout weight is animated to collapse and
 * expand the icon area. Tapping the icon holder runs the collapse. A global layout listener runs
 * the expand whenever the visible window frame is nearly the full root height, which is read as
 * the soft keyboard being hidden. isCompressed records which end the icon holder last settled at,
 * and both 200 ms animations are built by createValueAnimation. destroy detaches the listener and
 * drops the text field, after which setText does nothing and getText returns an empty string.
 */
package com.syrenor.spray.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.util.Utils;

import roboguice.RoboGuice;

public class CustomSearchView extends LinearLayout {

    private EditText searchEditText;
    private FrameLayout searchIconHolder;
    /**
     * True once the collapse animation has finished, and false from the moment an expand begins.
     */
    private boolean isCompressed;

    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs once, from the three-argument constructor that the other two chain to, so the layout
     * listener is registered once per view.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_custom_search_view, this);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        searchIconHolder = (FrameLayout) findViewById(R.id.search_icon_layout);

        searchIconHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivateSearchViewAnimation();
            }
        });

        searchEditText = (EditText) findViewById(R.id.search_view_edittext);

        // The listener stays registered until destroy removes it.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void deactivateSearchViewAnimation() {
        if (!isCompressed) {
            // Weight goes from 1.0 down to 0.08, which shrinks the icon holder's share of the
            // space its parent divides by weight.
            ValueAnimator va = createValueAnimation(1.0f, 0.08f);

            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Utils.manageKeyboard(searchEditText, CustomSearchView.this.getContext(), true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    searchEditText.findFocus();
                    // Set only when the animation ends, after the weight has reached 0.08.
                    isCompressed = true;
                }
            });

            va.setDuration(200).start();
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final Rect r = new Rect();
            getWindowVisibleDisplayFrame(r);

            int screenHeight = getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            if (keypadHeight < screenHeight / 5.0f) {
                activateSearchViewAnimation();
            }
        }
    };

    public void activateSearchViewAnimation() {
        if (isCompressed) {
            // Cleared before starting, so another layout pass during the animation does not start
            // a second expand.
            isCompressed = false;
            ValueAnimator va = createValueAnimation(0.08f, 1.0f);

            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Clears the query as the icon holder begins to grow back.
                    searchEditText.setText("");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isCompressed = false;
                }
            });

            va.setDuration(200).start();
        }
    }

    private ValueAnimator createValueAnimation(float startValue, float endValue) {
        ValueAnimator va = ValueAnimator.ofFloat(startValue, endValue);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                // Each frame builds fresh params with width 0, full height and the animated value
                // as weight, so the weight alone sets the holder's width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, value);
                if (searchIconHolder != null) {
                    searchIconHolder.setLayoutParams(params);
                }
            }
        });

        return va;
    }

    /**
     * Guarded on searchEditText, so only the first call removes the listener and later calls do
     * nothing.
     */
    public void destroy() {
        if (searchEditText != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            searchEditText = null;
        }
    }

    public void setText(String text) {
        if (searchEditText != null) {
            searchEditText.setText(text);
        }
    }

    public String getText() {
        // Returns an empty string once destroy has run.
        return searchEditText != null ? searchEditText.getText().toString() : "";
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }
}
