/*
 * Hosts the settings screens in one container and shows either the main settings list or a subpage
 * chosen by an intent extra at launch or by a BaseEvent of type 2. Option codes open the
 * notification, blocked contacts or PDF fragments. Codes 13 to 16 instead link or unlink the
 * current Parse user with Facebook or Twitter after a connectivity check, and unlinking first
 * needs confirmation. Link results come back through OnCompleteSubscriber callbacks, which refresh
 * the main fragment's link status or show an error snackbar.
 */
package com.syrenor.spray.ui.modules.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.dialogs.DialogHandler;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.OnCompleteSubscriber;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

public class SettingsActivity extends BaseActivity {

    private SettingsFragment settingsFragment;
    private boolean isFront = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // A missing extra gives -1, so any value below 1 shows the main list and any other value
        // opens that option directly.
        int chosenOption = getIntent().getIntExtra("settings_param", -1);
        if (chosenOption < 1) {
            showMainFragment();
        } else {
            onOptionsSelected(chosenOption);
        }
    }

    private void showMainFragment() {

        isFront = true;

        // The same fragment instance is reused, so updateLinkStatusInFragment can reach it later.
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_activity_fl, settingsFragment)
                .commit();
    }

    private void onOptionsSelected(int selectedOption) {

        Fragment frag = null;

        // Codes: 1 notifications, 3 blocked contacts, 4 terms PDF, 8 privacy policy PDF, 13 to 16
        // social link actions. Any other code leaves frag null and the screen does not change.
        switch (selectedOption) {
            case 1:

                frag = new SettingsNotificationFragment();

                break;
            case 3:

                frag = new SettingsBlockedFragment();

                break;
            case 13:
            case 14:
            case 15:
            case 16:

                // Link actions change no screen, so return before the fragment swap.
                checkInternetConnectionAndRunAction(selectedOption);
                return;
            case 4:

                frag = new SettingsPdfFragment();
                frag.setArguments(getBundleArgs("terms.pdf"));

                break;
            case 8:

                frag = new SettingsPdfFragment();
                frag.setArguments(getBundleArgs("privacy_policy.pdf"));
                break;
        }


        if (frag != null) {
            isFront = false;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_activity_fl, frag)
                    .commit();
        }
    }

    @Override
    public void onEvent(BaseEvent e) {
        super.onEvent(e);

        // type 2: a settings option was selected
        if (e.getTypeOfEvent() == 2) {
            onOptionsSelected(e.getSelectedSettings());
        }

    }

    /**
     * SettingsPdfFragment receives the PDF file name under the key "pdf_name".
     */
    private Bundle getBundleArgs(String option) {

        Bundle args = new Bundle();
        args.putString("pdf_name", option);

        return args;

    }

    /**
     * Shared callback: on success it refreshes the link status shown in the main fragment, and on
     * error it shows the error snackbar.
     */
    private OnCompleteSubscriber<Void> getCompleteSubscriber() {
        return new OnCompleteSubscriber<Void>() {
            @Override
            public void completed() {
                updateLinkStatusInFragment();
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
                showSnackBarError();
            }

        };
    }

    private void checkInternetConnectionAndRunAction(int currentAction) {
        // With no connection it shows a toast and runs none of the link or unlink actions.
        if (!Utils.isConnection(SettingsActivity.this)) {
            Toast.makeText(SettingsActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (currentAction) {
            case 13:
                linkUserWithFacebook();
                break;
            case 14:
                unLinkUserWithFacebook();
                break;
            case 15:
                linkUserWithTwitter();
                break;
            case 16:
                unLinkUserWithTwitter();
                break;
        }
    }

    private void linkUserWithFacebook() {

        UserParse user = (UserParse) ParseUser.getCurrentUser();
        // Does nothing if the user is already linked to Facebook.
        if (!ParseFacebookUtils.isLinked(user)) {
            SocialProvider socialProvider = new SocialProvider(this);

            socialProvider.linkUserWithFacebook(this).subscribe(new OnCompleteSubscriber<Void>() {
                @Override
                public void completed() {
                    updateLinkStatusInFragment();
                    // If the user still does not count as linked to Facebook after linking, it
                    // asks for the publish permission.
                    if (!SocialProvider.isUserLinkedToFacebook()) {
                        SocialProvider.askForMorePermissions(SettingsActivity.this, SocialProvider.FACEBOOK_PERMISSION_PUBLISH);
                    }
                }


                @Override
                public void error(Throwable throwable) {
                    super.error(throwable);
                    showSnackBarError();
                }
            });

        }
    }

    private void unLinkUserWithFacebook() {

        // Unlinking runs only if the confirmation dialog invokes this runnable.
        Runnable runnable = () -> {
            SocialProvider socialProvider = new SocialProvider(SettingsActivity.this);
            socialProvider.unlinkUserWithFacebook().subscribe(getCompleteSubscriber());
        };

        DialogHandler.showConfirmationDialog(runnable, R.string.global_yes, SettingsActivity.this);

    }

    private void linkUserWithTwitter() {

        UserParse user = (UserParse) ParseUser.getCurrentUser();
        // Does nothing if the user is already linked to Twitter.
        if (!ParseTwitterUtils.isLinked(user)) {
            SocialProvider socialProvider = new SocialProvider(this);

            socialProvider.linkUserWithTwitter(this).subscribe(getCompleteSubscriber());

        }
    }

    private void unLinkUserWithTwitter() {

        Runnable runnable = () -> {
            SocialProvider socialProvider = new SocialProvider(SettingsActivity.this);
            socialProvider.unlinkUserWithTwitter().subscribe(getCompleteSubscriber());
        };

        DialogHandler.showConfirmationDialog(runnable, R.string.global_yes, SettingsActivity.this);

    }

    private void showSnackBarError() {

        // The snackbar is anchored to the fragment container, so it shows whichever settings page
        // is open.
        Snackbar.make((FrameLayout) findViewById(R.id.settings_activity_fl), R.string.error_upgrading_sign_in, Snackbar.LENGTH_LONG).show();
    }

    private void updateLinkStatusInFragment() {
        // settingsFragment is null when the activity opened straight to a subpage, and then the
        // refresh is skipped.
        if (settingsFragment != null) {
            settingsFragment.setSocialLinkedStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to ParseFacebookUtils so a pending Facebook login can finish. If the
        // user is then linked, the user is linked again in the background with the current access
        // token.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseFacebookUtils.linkInBackground(ParseUser.getCurrentUser(), AccessToken.getCurrentAccessToken());
        }
    }
}
