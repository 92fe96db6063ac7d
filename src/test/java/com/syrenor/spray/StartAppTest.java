/*
 * Two runs from the launcher against the emptied server. With no user the test waits for the
 * splash's continue button, clicks it and requires LoginActivity to be started; with a user
 * already logged in, the splash must lead to TabsActivity. Screen texts are printed, not asserted.
 */
package com.syrenor.spray;

import android.view.View;

import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app at its launcher, SplashActivity, and prints what the screen shows.
 */
public class StartAppTest extends SprayTestCase {

    @Test
    public void splashWithNoUserShowsContinueAndLeadsToLogin() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        View continueButton = splash.get().findViewById(R.id.button_continue);
        // The button may not be visible right after setup, so the main looper runs until it is.
        waitFor("the continue button", () -> continueButton.getVisibility() == View.VISIBLE);
        System.out.println("Screen: " + splash.get().getClass().getSimpleName() + " " + visibleTexts(splash.get()));

        continueButton.performClick();
        LoginActivity login = follow(splash.get(), LoginActivity.class);
        System.out.println("Screen: " + login.getClass().getSimpleName() + " " + visibleTexts(login));
    }

    @Test
    public void returningUserGoesFromSplashStraightToTheTabs() throws Exception {
        // Signing up leaves this user logged in on the device, so the splash skips login.
        loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        System.out.println("Screen: " + tabs.getClass().getSimpleName() + " " + visibleTexts(tabs));
    }
}
