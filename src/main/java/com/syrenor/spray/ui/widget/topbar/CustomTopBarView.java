/*
 * A bar view that inflates its layout into itself, finds both buttons and routes their clicks
 * through its own onClick to whichever listener is set. Whether the left button shows is decided
 * by reflection on the listener's class, each time a listener is set or the buttons are refreshed.
 * The show and hide slides share the hideAnimation field, so showing can cancel a hide that is
 * still running before it makes the bar GONE.
 */
package com.syrenor.spray.ui.widget.topbar;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.CustomButton;

/**
 * Bar with a left button, a title and a right button. Clicks go to the CustomTopBarListener; until
 * a screen sets its own, the default one is used. The left button does nothing unless the
 * listener overrides onLeftButtonClick, so it is shown only for such a listener.
 */
public class CustomTopBarView extends FrameLayout implements View.OnClickListener {

    private CustomButton leftButton;
    private CustomButton rightButton;
    private TextView titleTextView;
    /**
     * Field initializers run before the constructor body, so init already sees this default when
     * it passes it to setCustomTopBarListener.
     */
    private CustomTopBarListener customTopBarListener = new CustomTopBarListener();
    /**
     * The latest hide slide, kept so showWithAnimation can tell whether it is still running; only
     * showWithAnimation clears it.
     */
    private Animation hideAnimation;

    public CustomTopBarView(Context context) {
        super(context);
        init(context);
    }

    public CustomTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below find them; the casts need those ids to be CustomButtons in the
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_custom_top_bar, this);
        leftButton = (CustomButton) findViewById(R.id.top_bar_left_button);
        rightButton = (CustomButton) findViewById(R.id.top_bar_right_button);
        titleTextView = (TextView) findViewById(R.id.top_bar_title);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Setting the default again sets the left button's first visibility, which is INVISIBLE
        // because the default does not override onLeftButtonClick.
        setCustomTopBarListener(customTopBarListener);
    }

    @Override
    public void onClick(View v) {
        // The setter accepts null; clicks are then dropped, and handlesLeftClick gives false, so
        // the left button stays hidden.
        if (customTopBarListener == null) {
            return;
        }
        if (v == leftButton) {
            customTopBarListener.onLeftButtonClick(leftButton);
        } else if (v == rightButton) {
            customTopBarListener.onRightButtonClick(rightButton);
        }
    }

    public void setCustomTopBarListener(CustomTopBarListener customTopBarListener) {
        this.customTopBarListener = customTopBarListener;
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        leftButton.setVisibility(handlesLeftClick(customTopBarListener) ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean handlesLeftClick(CustomTopBarListener listener) {
        try {
            // getMethod finds the public method through the class hierarchy and reports the class
            // that declares it last; an anonymous listener that overrides only onRightButtonClick
            // gets CustomTopBarListener here, so false.
            return listener != null && listener.getClass().getMethod("onLeftButtonClick", CustomButton.class)
                    .getDeclaringClass() != CustomTopBarListener.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public CustomButton getLeftButton() {
        return leftButton;
    }

    public CustomButton getRightButton() {
        return rightButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * The icon replaces the button's word.
     */
    public void setLeftButtonIcon(@DrawableRes int icon) {
        // Clearing the text leaves only the drawable showing.
        leftButton.setText("");
        // The drawable goes on the left side; 0 means no drawable on the other three sides.
        leftButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * true shows and enables both buttons, false hides and disables them.
     */
    public void refreshButtonsState(boolean enabled) {
        for (CustomButton button : new CustomButton[]{leftButton, rightButton}) {
            button.setEnabled(enabled);
            // With enabled true and the default listener, the right button is VISIBLE and the left
            // one INVISIBLE, though both are enabled.
            boolean shown = enabled && (button != leftButton || handlesLeftClick(customTopBarListener));
            button.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Slides the bar down into view from above its place.
     */
    public void showWithAnimation() {
        // During a hide the bar is still VISIBLE, so visibility alone would skip the show;
        // dropping the listener stops the old slide's end from setting GONE.
        boolean hiding = hideAnimation != null && !hideAnimation.hasEnded();
        if (hiding) {
            hideAnimation.setAnimationListener(null);
            hideAnimation = null;
        }
        if (getVisibility() != View.VISIBLE || hiding) {
            setVisibility(View.VISIBLE);
            // -1f relative to self starts the bar one full bar height above its place.
            startAnimation(createSlide(-1f, 0f));
        }
    }

    /**
     * Slides the bar up out of view, and makes it GONE at the end.
     */
    public void hideWithAnimation() {
        // A bar already GONE or INVISIBLE gets no slide and no end listener.
        if (getVisibility() == View.VISIBLE) {
            Animation slide = createSlide(0f, -1f);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE also frees the bar's space in the layout once the slide ends.
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hideAnimation = slide;
            startAnimation(slide);
        }
    }

    private Animation createSlide(float fromY, float toY) {
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        // Both directions take 200 ms.
        slide.setDuration(200);
        return slide;
    }
}
