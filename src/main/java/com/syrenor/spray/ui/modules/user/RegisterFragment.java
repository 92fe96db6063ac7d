/*
 * Fills the current Parse user with profile data from Facebook or Twitter and passes the results
 * to one registered listener. loadDataFromFacebook asks the Graph API for four fields.
 * onFacebookResponse copies the ones present onto the user, and the listener then gets
 * onFacebookUserDataResponse. downloadTwitterDataOfUser does the same synchronously from the
 * Twitter screen name. Both paths call downloadUserImage once an identifier is known, and the
 * picture is later reported through onUserImageResponse, independently of the user-data callback.
 */
package com.syrenor.spray.ui.modules.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.parse.ParseFile;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends ObservableFragment {
    /**
     * Every callback checks this for null, so with no listener the results are dropped, though the
     * user's fields are still set.
     */
    private RegisterFragment.OnSocialNetworkUserDataResponseListener onSocialNetworkUserDataResponseListener;

    protected void loadDataFromFacebook() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        RegisterFragment.this.analyticsProvider
                                .sendEvent(AnalyticsConstants.EVENT_FACEBOOK_PROFILE_IMPORT);
                        // Null when the response had no JSON or a field could not be read, so the
                        // listener must accept a null user.
                        UserParse userLocal = RegisterFragment.this.onFacebookResponse(jsonObject);
                        if (RegisterFragment.this.onSocialNetworkUserDataResponseListener != null) {
                            RegisterFragment.this.onSocialNetworkUserDataResponseListener
                                    .onFacebookUserDataResponse(userLocal);
                        }
                    }
                });
        Bundle bundle = new Bundle();
        // onFacebookResponse copies only the fields that came back.
        bundle.putString("fields", "id, name, gender, email");
        request.setParameters(bundle);
        request.executeAsync();
    }

    /**
     * A field missing from the JSON leaves the user's earlier value untouched. A JSONException
     * returns null, but setters already applied to the shared current user stay applied.
     */
    private UserParse onFacebookResponse(JSONObject jsonObject) {
        UserParse user = null;
        String userId = null;
        if (jsonObject == null) {
            return null;
        }
        Log.v("SPRAY", jsonObject.toString());
        try {
            // The current user is changed in place, and that same object is returned.
            user = (UserParse) ParseUser.getCurrentUser();
            String userName;
            String mail;
            String gender;

            if (jsonObject.has(SocialProvider.FACEBOOK_USER_NAME)) {
                userName = jsonObject.getString(SocialProvider.FACEBOOK_USER_NAME);
                user.setDisplayName(userName);
            }

            if (jsonObject.has(SocialProvider.FACEBOOK_USER_ID)) {
                userId = jsonObject.getString(SocialProvider.FACEBOOK_USER_ID);
                user.setFacebookId(userId);
            }

            if (jsonObject.has(SocialProvider.FACEBOOK_USER_EMAIL)) {
                mail = jsonObject.getString(SocialProvider.FACEBOOK_USER_EMAIL);
                user.setEmail(mail);
            }

            if (jsonObject.has(SocialProvider.FACEBOOK_USER_GENDER)) {
                gender = jsonObject.getString(SocialProvider.FACEBOOK_USER_GENDER);
                user.setGender(gender);
            }
            // The picture link is built from the id with String.format, so no id means no image
            // download.
            if (userId != null) {
                String userImageMedia = String.format(SocialProvider.FACEBOOK_IMAGE_LINK, userId);
                downloadUserImage(userImageMedia);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            user = null;
        }

        return user;
    }

    protected void downloadTwitterDataOfUser() {
        UserParse user = (UserParse) ParseUser.getCurrentUser();
        String userScreenName = ParseTwitterUtils.getTwitter().getScreenName();
        // The screen name is stored as the Twitter id even when it is null.
        user.setTwitterId(ParseTwitterUtils.getTwitter().getScreenName());
        // Without a screen name, neither the display name nor the picture is set, and the listener
        // is still called.
        if (userScreenName != null) {
            user.setDisplayName(userScreenName);
            String userImageMedia = String.format(SocialProvider.TWITTER_IMAGE_LINK, userScreenName);
            downloadUserImage(userImageMedia);
        }
        if (onSocialNetworkUserDataResponseListener != null) {
            onSocialNetworkUserDataResponseListener.onTwitterUserDataResponse(user);
        }
    }


    // Downloads the image in the background and reports it as a full-size and a thumbnail file
    private void downloadUserImage(final String url) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    URL imageUrl = new URL(url);

                    InputStream inputStream = imageUrl.openConnection().getInputStream();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // Closed in finally so a failed decode cannot leak the stream; any later
                        // error is caught by the outer handler.
                        inputStream.close();
                    }
                    // The full image and the thumbnail both come from the same decoded bitmap, and
                    // both are compressed under the same file name.
                    Bitmap scaledBitmap = Utils.getScaledImage(bitmap);

                    ParseFile resultFile = null;
                    ParseFile thumbnailFile = null;

                    try {
                        byte[] imageData = Utils.getBytesFromBitmapWithCompress(scaledBitmap);

                        resultFile = new ParseFile(Utils.DEFAULT_FILE_NAME, imageData);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The thumbnail is only tried if the full image succeeded.
                    if (resultFile != null) {
                        try {

                            Bitmap bitmapThumbnail = Utils.getThumbnailToSend(bitmap);

                            byte[] thumbnailData = Utils.getBytesFromBitmapWithCompress(bitmapThumbnail);

                            thumbnailFile = new ParseFile(Utils.DEFAULT_FILE_NAME, thumbnailData);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    // Only complete pairs are reported, and failures just print a stack trace;
                    // this call runs on the download thread.
                    if (resultFile != null && thumbnailFile != null && RegisterFragment.this.onSocialNetworkUserDataResponseListener != null) {
                        RegisterFragment.this.onSocialNetworkUserDataResponseListener.
                                onUserImageResponse(resultFile, thumbnailFile);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    public void setOnSocialNetworkUserDataResponseListener(OnSocialNetworkUserDataResponseListener onSocialNetworkUserDataResponseListener) {
        this.onSocialNetworkUserDataResponseListener = onSocialNetworkUserDataResponseListener;
    }

    /**
     * The user callbacks and the image callback arrive separately and may arrive on different
     * threads.
     */
    public interface OnSocialNetworkUserDataResponseListener {
        void onFacebookUserDataResponse(UserParse user);

        void onTwitterUserDataResponse(UserParse user);

        void onUserImageResponse(ParseFile result, ParseFile thumbnail);
    }
}
