/*
 * A Switch that takes its typeface from a font file in the app assets, chosen by an integer
 * attribute in the custom_label styleable.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

import com.syrenor.spray.R;
import com.syrenor.spray.util.CustomFontType;

/**
 * Widget to have a view typed custom
 */

public class CustomSwitchView extends Switch {

    public CustomSwitchView(Context context) {
        super(context);
        init(null);
    }

    public CustomSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Nothing is changed when the view is built in code without attributes.
     */
    private void init(AttributeSet attrs) {
        TypedArray a;
        if (attrs != null) {
            try {
                a = getContext().obtainStyledAttributes(attrs, R.styleable.custom_label);
                // Index 0 of custom_label is the font type, which defaults to 0 when unset, and
                // CustomFontType supplies the asset file name for it.
                CustomFontType customFontType = new CustomFontType(a.getInt(0, 0));

                final Typeface tf = Typeface.createFromAsset(getContext()
                        .getAssets(), customFontType.getTypeFileName());
                setTypeface(tf);
                a.recycle();
            }  catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }
}
