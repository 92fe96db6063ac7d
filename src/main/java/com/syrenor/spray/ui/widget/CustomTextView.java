/*
 * A TextView whose typeface comes from the injected FontManager, chosen by a font type attribute,
 * with an optional black shadow set by a second attribute. setCustomTypeFace changes the font
 * later from code.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.util.FontManager;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Widget to have a view typed custom
 */

public class CustomTextView extends TextView {

    @Inject
    private FontManager fontManager;

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Injection must run before init, because init calls fontManager.
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init(attrs);
    }

    public CustomTextView(Context context) {
        super(context);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init(null);
    }

    protected void init(AttributeSet attrs) {
        boolean addShadow = false;

        if (attrs != null) {
            try {
                TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.custom_label);
                // Index 1 of custom_label turns on the shadow and index 0 picks the font type;
                // they default to off and 0.
                addShadow = a.getBoolean(1, false);
                setTypeface(fontManager.getTypeFace(a.getInt(0, 0), getContext()));

                a.recycle();
            }  catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            // This check sits after the try block, so a shadow flag that was read before a
            // NullPointerException still takes effect.
            if (addShadow) {
                // Radius 1 with no offset draws a thin black halo around the glyphs.
                setShadowLayer(1, 0, 0, Color.BLACK);
            }
        }

    }

    public void setCustomTypeFace(int type) {

        setTypeface(fontManager.getTypeFace(type, getContext()));
    }
}
