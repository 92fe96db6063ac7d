/*
 * A lifecycle-bound frame view that scales its image to reflect a value; nothing here assigns
 * imageView, and until it is set setColorValue does nothing.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorAnimationView extends BindToLifecycleFrameView {

    protected ImageView imageView;

    public ColorAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorAnimationView(Context context) {
        super(context);
    }

    public void setColorValue(float value) {
        if (null != imageView) {
            // Value 1 gives 0.8, 0.5 gives 1.0 and 0 gives 1.2; values above 1 are clamped to 0.8.
            float scale = 0.8f + (1 - value) * 0.4f;
            if (scale < 0.8f) {
                scale = 0.8f;
            }
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        }
    }
}
