/*
 * Hosts the spray-composing fragment and routes content shared from other apps into it. onCreate
 * sends users with no Parse session to login and users for whom isCurrentUserAvailable is false to
 * their profile. Everyone else goes to getDataFromIntentAndOpenNewMessage, which onNewIntent also
 * calls after swapping in the new intent. On API 23 and up an image share first needs storage
 * permission, and the answer comes back in onRequestPermissionsResult under request code 1.
 * Facebook results arrive in onActivityResult, which can switch on the fragment's Facebook toggle.
 */
package com.syrenor.spray.ui.modules.spray;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.ActivityWithMessage;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_spray)
public class SprayActivity extends ActivityWithMessage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is installed, and that happens
        // during super.onCreate here.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        if (ParseUser.getCurrentUser() == null) {
            Utils.openLoginActivity(this);
        } else {
            if (Utils.isCurrentUserAvailable()) {
                getDataFromIntentAndOpenNewMessage();
            } else {
                Utils.openUserProfile(this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getDataFromIntentAndOpenNewMessage reads getIntent(), so the new intent must be stored
        // first. Otherwise the old launch data would be routed again.
        setIntent(intent);
        getDataFromIntentAndOpenNewMessage();
    }

    private void getDataFromIntentAndOpenNewMessage() {
        Intent intent = getIntent();
        if (intent != null && intent.getType() != null) {
            // Any image MIME type matches, for example "image/jpeg" or "image/png", while text
            // must be exactly "text/plain".
            if (intent.getType().contains("image/")) {

                // Despite its name, this holds whether READ_EXTERNAL_STORAGE is granted. Below API
                // 23 it stays false, and the version check alone allows the read.
                boolean writePermissionGranted = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    writePermissionGranted = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || writePermissionGranted) {
                    // Only the URI is passed on here. The fragment decodes it in onViewCreated.
                    Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                    googleAnalyticsProvider.sendEvent(AnalyticsConstants.EVENT_SHARED_VIA_EXTENSION);
                    openNewMessage(true, uri, null);
                } else {
                    // Both permissions are requested together and no fragment is opened yet. The
                    // flow resumes in onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
                // Each share branch returns so that the fallback below does not open a second
                // fragment.
                return;
            } else if (intent.getType().equals("text/plain")) {
                googleAnalyticsProvider.sendEvent(AnalyticsConstants.EVENT_SHARED_VIA_EXTENSION);
                openNewMessage(true, null, intent.getStringExtra(Intent.EXTRA_TEXT));
                return;
            }
        }
        // A plain launch takes its mode from the "param_spray" extra, which defaults to false.
        openNewMessage(getIntent().getBooleanExtra("param_spray", false), null, null);
    }

    /**
     * Reuses the fragment until it is added; an added one can take no new arguments, so a later
     * share gets a new fragment in its place.
     */
    private void openNewMessage(boolean isSpray, Uri uri, String sharedString) {
        if (messageFragment == null || messageFragment.isAdded()) {
            messageFragment = new SprayFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("param_spray", isSpray);
        // The arguments, picture and text must all be set before the commit below, because the
        // fragment reads the picture and text in onViewCreated.
        messageFragment.setArguments(bundle);
        ((SprayFragment) messageFragment).setPictureToShare(uri);
        ((SprayFragment) messageFragment).setTextOfMessage(sharedString);
        // Allowing state loss lets this run after the activity state has been saved, for example
        // from onNewIntent or a permission callback.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_spray_fragment_container, messageFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // When this activity is the task root, as after a share from another app, back opens the
        // inbox. Otherwise back is honoured only if the fragment allows it.
        if (isTaskRoot()) {
            Utils.openInbox(this);
        } else if (messageFragment.canGetBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Parse Facebook helper before the request code is
        // checked.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 64206
                    && ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            // Permissions load asynchronously. The callback clicks the Facebook toggle only once
            // publish permission is present, and it relies on messageFragment being a
            // SprayFragment.
            SocialProvider.requestForUserPermissions(this, new SocialProvider.IFacebookPermissionProvider() {
                @Override
                public void onPermissionLoaded() {
                    if (SocialProvider.hasUserFacebookPermission(SprayActivity.this, SocialProvider.FACEBOOK_PERMISSION_PUBLISH)) {
                        ((SprayFragment) messageFragment).interactWithFacebookButton();
                    }
                }
            });
        }
    }

    @Override
    protected void pictureSelected(Bitmap bmp) {
        // A picture can arrive before any fragment exists; in that case it is dropped.
        if (messageFragment != null) {
            messageFragment.onPictureSelected(bmp);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String []permissions, int[] grantResults){
        switch (requestCode){
            case 1 : {
                // Success needs both grants, in the order requested. If no fragment exists yet,
                // routing runs again and now passes the permission check. A denial, or a cancelled
                // request with an empty result array, opens a blank spray instead.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    if (messageFragment == null){
                        getDataFromIntentAndOpenNewMessage();
                    }
                }else {
                    openNewMessage(true, null, null);
                }
                break;
            }
        }
    }
}
