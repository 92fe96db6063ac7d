/*
 * A tab view that inflates the custom_tab layout into itself and takes the normal tab width at
 * full parent height. It keeps the inflated image in the inherited imageView for icon changes.
 * setEdgeElement widens the view and pads the image for a tab at an end of the strip.
 */
package com.syrenor.spray.ui.modules.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.ColorAnimationView;
import com.syrenor.spray.util.DeviceUtils;

public class CustomTabLayout extends ColorAnimationView {

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTabLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, this);
        int width = DeviceUtils.getNormalTabWidth(getContext());
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        imageView = (ImageView) findViewById(R.id.imageView);
    }


    public void setIcon(int iconResource) {
        if (imageView != null) {
            imageView.setImageResource(iconResource);
        }
    }

    /**
     * Example with a 1080 screen, a 200 tab and a 60 image: width is 980, imagePos is 980 - 200 -
     * 90 = 690, and the image box is 750 wide with 690 padding on the left when left is true, else
     * on the right. Expects init to have found imageView, since it is used here unchecked.
     */
    public void setEdgeElement(boolean left) {
        int width = (int) (DeviceUtils.getScreenWidth(getContext()) - (DeviceUtils.getNormalTabWidth(getContext()) * 0.5f));
        int imagePos = width - DeviceUtils.getNormalTabWidth(getContext()) - (int) (DeviceUtils.getImageWidthInTab(getContext())*1.5f);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DeviceUtils.getImageWidthInTab(getContext())+ imagePos, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setPadding(left ? imagePos : 0, 0, left ? 0 : imagePos, 0);
        imageView.setLayoutParams(imageParams);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }
}
