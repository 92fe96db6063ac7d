package com.syrenor.spray.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;

/**
 * Screen sizes and the tab sizes derived from them, in pixels.
 */
public class DeviceUtils {

    /**
     * Set by Utils.setScreenSize; 0 until then.
     */
    public static int SCREEN_WIDTH = 0;

    // A normal tab takes a quarter of the screen width.
    private static final int TABS_PER_SCREEN = 4;
    private static final float TAB_IMAGE_WIDTH_DP = 32f;

    /**
     * The stored width when known, else the display's width. The context may be null.
     */
    public static int getScreenWidth(Context context) {
        if (SCREEN_WIDTH > 0) {
            return SCREEN_WIDTH;
        }
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int getNormalTabWidth(Context context) {
        return getScreenWidth(context) / TABS_PER_SCREEN;
    }

    public static int getImageWidthInTab(Context context) {
        return (int) pxFromDp(context, TAB_IMAGE_WIDTH_DP);
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
