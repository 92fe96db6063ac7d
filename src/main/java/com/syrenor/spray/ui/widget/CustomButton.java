package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.syrenor.spray.R;
import com.syrenor.spray.util.FontManager;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Button with the custom font; index 0 of custom_label picks the font type, as in CustomTextView.
 */
public class CustomButton extends Button {

    @Inject
    private FontManager fontManager;

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            RoboGuice.getInjector(getContext()).injectMembers(this);
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.custom_label);
            setTypeface(fontManager.getTypeFace(a.getInt(0, 0), getContext()));
            a.recycle();
        }
    }
}
