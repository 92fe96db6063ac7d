/*
 * Shows the splash screen for a fixed delay, then routes the user. With a current user it opens
 * the inbox or the profile and finishes; without one it reveals a continue button that leads to
 * login. While the timer runs, onCreate records the open, optionally starts crash reporting and
 * fetches remote config in the background, storing three integers in SettingsManager. Outside
 * debug builds, onStart starts a Branch session from the intent's data and registers any referred
 * campaign id on the Parse installation. The delayed runnable is removed in onDestroy so it does
 * not run once the activity is destroyed.
 */
package com.syrenor.spray.ui.modules;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.syrenor.spray.BuildConfig;
import com.syrenor.spray.IsCrashlyticsAvailable;
import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;

public class SplashActivity extends RoboActivity {
    /**
     * Delay in milliseconds before startNewActivity runs.
     */
    private final int TIME_OF_SPLASH = 1200;

    /**
     * Injected by RoboGuice through the IsCrashlyticsAvailable binding; it is unboxed in onCreate,
     * so the binding must supply a non-null value.
     */
    @IsCrashlyticsAvailable
    @Inject()
    private Boolean isCrashlyticsAvailable;
    /**
     * Created when the activity is constructed on the main thread, so the posted runnable runs on
     * the UI thread.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            startNewActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because RoboActivity injects isCrashlyticsAvailable during its onCreate.
        super.onCreate(savedInstanceState);

        if (BuildConfig.DEBUG_MODE) {
            Toast.makeText(this, "DEBUG MODE", Toast.LENGTH_LONG).show();
        }
        SettingsManager.getInstance(this).logNewOpen();
        if (isCrashlyticsAvailable) {
            Fabric.with(this, new Crashlytics());
        }
        setContentView(R.layout.a_splash);
        // The timer starts before the config fetch and does not wait for it; a result that arrives
        // after the splash has ended is still written by the callback.
        hideSplash(TIME_OF_SPLASH);

        Utils.setScreenSize(this);
        // Settings are written only when the fetch succeeds; on error nothing is stored.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e == null) {
                    int sprayShowTime = config.getInt("KeepSpraysInterval");
                    int minVersion = config.getInt("MinAndroidVersion");
                    int sprayPeopleLimit = config.getInt("NearestPeopleCountToSendSprayTo");
                    SettingsManager settingsManager = SettingsManager.getInstance(SplashActivity.this);
                    settingsManager.setIntegerSetting("key_spray_show_time", sprayShowTime);
                    settingsManager.setIntegerSetting("key_spray_min_version", minVersion);
                    settingsManager.setIntegerSetting("key_spray_people_limit", sprayPeopleLimit);
                }
            }
        });
        //update user facebook permissions if he is connected with facebook account
        if (SocialProvider.isUserLinkedToFacebook()) {
            SocialProvider.requestForUserPermissions(this, null);
        }

        if (UserParse.getCurrentUser() != null) {
            // Sets the Branch identity to the signed-in user's Parse object id.
            Branch.getInstance().setIdentity(UserParse.getCurrentUser().getObjectId());
        }
        // Called with null here; onStart calls it again with a campaign id when a referral
        // supplies a non-blank one.
        Utils.setParseInstallation(null);
    }

    private void hideSplash(int delayMillis) {
        // This only schedules the runnable, which is the single path into startNewActivity.
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps startNewActivity from running after destruction, for
        // example when the user leaves during the splash.
        mHideHandler.removeCallbacks(mHideRunnable);
        super.onDestroy();
    }

    protected void startNewActivity() {
        // A signed-in user whose profile is not available is sent to the profile screen; in both
        // cases the splash finishes with a fade.
        if (UserParse.getCurrentUser() != null) {
            if (Utils.isCurrentUserAvailable()) {
                openInbox();
            } else {
                Utils.openUserProfile(this);
            }
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            // Without a user the splash stays open and waits for the continue button.
            setContinueButton();
        }
    }

    private void openInbox() {
        Utils.openInbox(this);
    }

    private void setContinueButton() {
        CustomButton button = (CustomButton) findViewById(com.syrenor.spray.R.id.button_continue);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openLoginActivity(SplashActivity.this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The referral session is skipped in debug builds.
        if (!BuildConfig.DEBUG_MODE) {
            Branch branch = Branch.getInstance();
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error == null) {
                        String userToInvite = null;
                        try {
                            // A missing campaignId throws JSONException, which is printed and
                            // leaves userToInvite null, so nothing is registered.
                            userToInvite = referringParams.getString("campaignId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Blank ids are ignored; for example, "  " trims to length 0.
                        if (userToInvite != null && userToInvite.trim().length() > 0) {
                            Utils.setParseInstallation(userToInvite);
                        }
                    } else {
                        Log.i("SPRAY", error.getMessage());
                    }
                }
            }, this.getIntent().getData(), this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent makes the next onStart pass its data to Branch instead of the
        // original launch data.
        this.setIntent(intent);
    }
}
