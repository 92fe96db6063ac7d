package com.syrenor.spray.ui.widget.topbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.syrenor.spray.ui.widget.CustomButton;

/**
 * Clicks on the top bar's buttons. Screens override the buttons they use: the left button does
 * nothing by default, and the right one goes back, as the system back key does.
 */
public class CustomTopBarListener {

    public CustomTopBarListener() {
    }

    public void onLeftButtonClick(CustomButton button) {
    }

    public void onRightButtonClick(CustomButton button) {
        Context context = button.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }
}
