/*
 * Links the current Parse user to Facebook and Twitter, publishes sprays to both networks and
 * imports the user's Facebook likes as interests. Static methods post a Graph action or a tweet on
 * an AsyncTask, store the resulting link or tweet id on the spray through SpraySync, and report
 * back through ISocialProvider from that background thread. An instance, once RoboGuice has
 * injected its APIs, pages through the user's likes with blocking Graph calls, gathering them in
 * one shared list, then matches them against server interests to create new ones and join existing
 * ones. Link and unlink calls return an AsyncSubject that completes or fails from the Parse
 * callback.
 */
package com.syrenor.spray.util.socialmedia;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.syrenor.spray.R;
import com.syrenor.spray.api.InterestApi;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.sync.SpraySync;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.util.SettingsManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class SocialProvider {

    /**
     * Format pattern whose first positional argument (%1$s) is placed in the path; the Twitter
     * image pattern below works the same way.
     */
    public static String FACEBOOK_IMAGE_LINK = "https://graph.facebook.com/%1$s/picture?type=large&height=800";
    public static String FACEBOOK_USER_ID = "id";
    public static String FACEBOOK_USER_NAME = "name";
    public static String FACEBOOK_USER_EMAIL = "email";
    public static String FACEBOOK_USER_GENDER = "gender";

    public static String AUTH_TYPE_FACEBOOK = "Facebook";
    public static String AUTH_TYPE_TWITTER = "Twitter";
    /**
     * Graph paths passed as the action to interactWithFacebook: the like path changes the
     * parameter key, and the send path adds explicit sharing and is the only one whose success is
     * stored on the spray.
     */
    public static String FACEBOOK_ACTION_SEND = "me/syrenor:send";
    public static String FACEBOOK_ACTION_LIKE = "me/og.likes";
    public static String FACEBOOK_ACTION_FORWARD = "me/syrenor:forward";
    public static String FACEBOOK_JSON_DATA = "data";
    public static String FACEBOOK_PERMISSION_LIKES = "user_likes";
    public static String FACEBOOK_PERMISSION_PUBLISH = "publish_actions";

    public static String TWITTER_IMAGE_LINK = "https://twitter.com/%1$s/profile_image?size=original";
    public static String TWITTER_STATUS = "statuses/update.json";
    public static String TWITTER_FAVOURITES = "favorites/create.json";
    /**
     * Base for the Twitter REST calls; sendTweet appends TWITTER_STATUS to it.
     */
    public static String TWITTER_API_LINK = "https://api.twitter.com/1.1/";

    @Inject
    private  InterestApi interestApi;

    /**
     * Collects likes across all pages of one download run; created lazily in
     * downloadPageOfUserLikes, only appended to in this class, and read by syncLikesWithApi at the
     * end of the chain.
     */
    private List<FacebookInterest> interestList;

    @Inject
    private UserApi userApi;

    public SocialProvider(Context context) {
        RoboInjector injector = RoboGuice.getInjector(context);
        injector.injectMembersWithoutViews(this);
    }

    /**
     * Read permissions requested when linking; a new list is built on each call. The publish
     * permission is not part of it, so posting needs a separate request such as
     * askForMorePermissions.
     */
    public static List<String> getFacebookPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        permissions.add(FACEBOOK_PERMISSION_LIKES);
        return permissions;
    }

    /**
     * Appends the room server id to the base web address; when the spray_production_version
     * resource is false an extra "/1" segment follows, so id "abc" ends in /abc in production and
     * /abc/1 otherwise.
     */
    public static String getLinkToWebSpray(String roomServerId, Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("http://browse.sharing.example/spray/");
        builder.append(roomServerId);
        if(!context.getResources().getBoolean(R.bool.spray_production_version)) {
            builder.append("/1");
        }
        return builder.toString();
    }

    /**
     * Posts an Open Graph action for the spray to the account of the current access token. The
     * request is built on the calling thread but runs in an AsyncTask, so every ISocialProvider
     * callback arrives on a background thread; spraySync and iSocialProvider may both be null.
     */
    public static void interactWithFacebook(final Spray room,
                                            final String action,
                                            final SpraySync spraySync,
                                            final ISocialProvider iSocialProvider,
                                            final Context context) {
        Bundle params = new Bundle();
        // The like action names its target "object"; the send and forward actions pass the link
        // under "spray".
        String key = "spray";
        if (action.equals(FACEBOOK_ACTION_LIKE)) {
            key = "object";
        }

        final String linkToWeb = getLinkToWebSpray(room.getServerId(), context);
        params.putString(key, linkToWeb);
        // Only the send action is marked as explicitly shared.
        if (action.equals(FACEBOOK_ACTION_SEND)) {
            params.putBoolean("fb:explicitly_shared", true);
        }

        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                action,
                params,
                HttpMethod.POST);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                GraphResponse response = request.executeAndWait();
                boolean isSucceed = false;
                // Graph error code 200 goes to onMissingPermission with the same room and action
                // instead of to onError; the log treats it as a missing publish permission.
                if (response.getError() != null) {
                    if (response.getError().getErrorCode() == 200)  {
                        Log.e("SPRAY", "missing permission : publish actions");
                        if(iSocialProvider != null) {
                            iSocialProvider.onMissingPermission(room, action);
                        }
                        return null;
                    }
                    if (iSocialProvider != null) {
                        iSocialProvider.onError(response.getError().getException());
                    }
                    return null;
                }
                // Other Graph errors are reported through onError. Success means a non-empty "id"
                // in the response.
                if (response.getJSONObject() != null) {
                    JSONObject jsonObject = response.getJSONObject();
                    try {
                        // getString throws when "id" is absent, which lands in the catch below and
                        // reports onError.
                        String result = jsonObject.getString("id");
                        if (result != null && result.length() > 0) {
                            isSucceed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (iSocialProvider != null) {
                            iSocialProvider.onError(e);
                        }
                    }
                }
                // Only a successful send with a SpraySync stores the web link as the spray's app
                // link, saves it and calls onActionSend. A successful like or forward, or a
                // response with no JSON body, returns without any callback.
                if (spraySync != null && action.equals(FACEBOOK_ACTION_SEND) && isSucceed) {
                    room.setAppLink(linkToWeb);
                    spraySync.updateSpray(room);
                    if(iSocialProvider != null) {
                        iSocialProvider.onActionSend();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Starts the Facebook login flow for the given activity, asking for just the one publish
     * permission passed in.
     */
    public static void askForMorePermissions(Activity activity, String permission) {
        LoginManager.getInstance().logInWithPublishPermissions(activity, Collections.singletonList(permission));
    }

    /**
     * Checks the app's UserParse current user first and returns false when there is none;
     * otherwise asks Parse whether the current ParseUser has a Facebook link.
     */
    public static boolean isUserLinkedToFacebook() {
        if (UserParse.getCurrentUser() == null) {
            return false;
        } else {
            return ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
        }
    }

    /**
     * Same as the five-argument form with no listener, so failures are only printed.
     */
    public static void sendTweet(String text, final Spray room, final SpraySync spraySync, final Context context) {
        sendTweet(text, room, spraySync, context, null);
    }

    /**
     * Posts the text plus the spray's web link as a tweet signed with the Parse-linked Twitter
     * credentials, on an AsyncTask. On success the returned id_str becomes the spray's tweet id
     * and is saved through spraySync, which must be non-null here; callbacks run on the background
     * thread.
     */
    public static void sendTweet(final String text, final Spray room, final SpraySync spraySync, final Context context,
                                 final ISocialProvider iSocialProvider) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String link = getLinkToWebSpray(room.getServerId(), context);
                String message = text;
                // Keeps text and link within 159 characters: a 150-character text with a
                // 40-character link gives 190 > 159, so the text is cut to its first 119
                // characters and the status, with its newline, is 160 characters long.
                if (message.trim().length() + link.length() > 159) {
                    message = message.substring(0, 159 - link.length());
                }

                final List<NameValuePair> nameValuePair = new ArrayList<>(1);
                String status = message + "\n"  + link;
                nameValuePair.add(new BasicNameValuePair("status", status));

                // A new client is made for each tweet; the finally block shuts its connection
                // manager down whether the post succeeds or fails.
                HttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(TWITTER_API_LINK + TWITTER_STATUS);
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
                    ParseTwitterUtils.getTwitter().signRequest(httpPost);
                    HttpResponse response = client.execute(httpPost);
                    // Reads the whole response body line by line before parsing it as one JSON
                    // object.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null;) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                    JSONObject json = new JSONObject(builder.toString());
                    // getString throws if id_str is missing, so a response without it ends in
                    // onError rather than onActionSend.
                    String result = json.getString("id_str");
                    if (result != null) {
                        room.setTweetId(result);
                        spraySync.updateSpray(room);
                    }
                    if (iSocialProvider != null) {
                        iSocialProvider.onActionSend();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (iSocialProvider != null) {
                        iSocialProvider.onError(e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (iSocialProvider != null) {
                        iSocialProvider.onError(e);
                    }
                } finally {
                    client.getConnectionManager().shutdown();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Fetches one page of up to 20 likes for the token's user with a blocking Graph call, so it
     * must run off the main thread. parseResults calls back here with the next cursor, making the
     * whole download one recursive chain on one thread. With no token, or a page with no JSON
     * body, the chain stops and the sync never runs.
     */
    private void downloadPageOfUserLikes(String cursorAfter) {
        if (AccessToken.getCurrentAccessToken() != null) {
            if (interestList == null) {
                interestList = new ArrayList<>();
            }

            final String url = "/" + AccessToken.getCurrentAccessToken().getUserId() + "/likes";
            Bundle params = new Bundle();
            // This page size must match the full-page check in parseResults, which decides whether
            // to ask for another page.
            params.putInt("limit", 20);
            if (cursorAfter != null) {
                params.putString("after", cursorAfter);
            }
            final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    url,
                    params,
                    HttpMethod.GET,
                    null);

            GraphResponse response = request.executeAndWait();
            JSONObject jsonObject = response.getJSONObject();
            if (jsonObject != null) {
                parseResults(jsonObject);
            }
        }
    }

    /**
     * Starts the paged download on a new plain thread; nothing is reported to the caller, and the
     * chain ends in syncLikesWithApi.
     */
    public void initialDownloadingLikesFromFacebook() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadPageOfUserLikes(null);
            }
        }).start();
    }

    /**
     * Adds one page of likes to interestList, then either asks for the next page or, on the last
     * page, starts the sync. With 45 likes, pages of 20, 20 and 5 arrive; the 5-item page is below
     * 20, so syncing begins.
     */
    private void parseResults(JSONObject jsonObject) {

        String data = null;
        String after = null;
        // If "data" is missing, data stays null and Gson returns null for it; if the paging cursor
        // is missing, after stays null and the chain ends with a sync.
        try {
            JSONArray jsonData = jsonObject.getJSONArray("data");
            data = jsonData.toString();
            after = jsonObject.getJSONObject("paging").getJSONObject("cursors").getString("after");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<FacebookInterest>>() {}.getType();
        List<FacebookInterest> interests = gson.fromJson(data, listType);
        if (interests != null) {
            interestList.addAll(interests);
        }
        // A full page with a next cursor means more likes may follow
        if (after != null && (interests == null || interests.size() >= 20)) {
            downloadPageOfUserLikes(after);
        } else {
            Log.w("SPRAY", "all likes downloaded " + interestList.size() );
            syncLikesWithApi();
        }
    }

    /**
     * Converts the collected likes to Interests and splits them by whether the server already
     * knows their page id: unknown ones are saved as new interests, and for known ones the
     * server's copies go to addCurrentUserToInterest. These API calls run on the download thread.
     */
    private void syncLikesWithApi() {
        if (interestList != null) {
            List<Interest> facebookInterest = Stream.of(interestList).map(value -> new FacebookInterestTransformer().createFrom(value)).collect(Collectors.toList());
            List<String> ids = new ArrayList<>();
            for (FacebookInterest interest : interestList) {
                ids.add(interest.getId());
            }
            // Asks the server which of these page ids already exist as interests. When it can't
            // tell, nothing is synced, so no interest is created twice.
            List<Interest> interestsFromApi;
            try {
                interestsFromApi = interestApi.getInterestWhichContainIds(ids);
            } catch (RuntimeException e) {
                Log.e("SPRAY", "Could not load interests", e);
                return;
            }
            List<Interest> uniqueUserInterest = new ArrayList<>();
            List<Interest> notUniqueInterests = new ArrayList<>();
            if(interestsFromApi != null) {
                for(Interest interest: facebookInterest) {
                    Interest foundInterest = null;
                    // When several server interests share a page id, the last match is kept.
                    for(Interest interestFromApi: interestsFromApi) {
                        if(interest.getFacebookPageId().equals(interestFromApi.getFacebookPageId())) {
                            foundInterest = interestFromApi;
                        }
                    }
                    if(foundInterest == null) {
                        uniqueUserInterest.add(interest);
                    } else {
                        notUniqueInterests.add(foundInterest);
                    }
                }
            }
            else {
                // Without a server list every like counts as new, and no existing interest is
                // joined, since the join below also needs that list.
                uniqueUserInterest = facebookInterest;
            }

            if(uniqueUserInterest != null) {
                interestApi.saveNewInterests(uniqueUserInterest);
            }

            if(interestsFromApi != null) {
                interestApi.addCurrentUserToInterest(notUniqueInterests);
            }

        }
    }

    /**
     * Links the current Parse user to Facebook with the read permissions, casting context to the
     * Activity used for login, so it must be an Activity. The subject completes before the likes
     * import starts and before the Facebook id is saved, so subscribers cannot count on either
     * having finished; as an AsyncSubject it still hands the completion or error to late
     * subscribers.
     */
    public Observable<Void> linkUserWithFacebook(final Context context) {
        final AsyncSubject<Void> subject = AsyncSubject.create();
        ParseFacebookUtils.linkWithReadPermissionsInBackground(UserParse.getCurrentUser(),
                (Activity) context,
                SocialProvider.getFacebookPermissions(),
                new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            subject.onCompleted();
                            // Both follow-up steps need a token with a user id; without one the
                            // link still completes, but nothing is imported or saved.
                            if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getUserId() != null) {
                                SocialProvider.this.initialDownloadingLikesFromFacebook();
                                ((UserParse)UserParse.getCurrentUser()).setFacebookId(AccessToken.getCurrentAccessToken().getUserId());
                                userApi.save(UserParse.getCurrentUser());
                            }
                        } else {
                            e.printStackTrace();
                            subject.onError(e);
                        }
                    }
                });
        return subject;
    }

    /**
     * Same pattern for Twitter: completes the subject first, then, when a screen name is
     * available, stores it as the user's Twitter id and saves the user.
     */
    public Observable<Void> linkUserWithTwitter(final Context context) {
        final AsyncSubject<Void> subject = AsyncSubject.create();
        ParseTwitterUtils.link(UserParse.getCurrentUser(), context, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    subject.onCompleted();
                    if (ParseTwitterUtils.getTwitter().getScreenName() != null) {
                        ((UserParse)UserParse.getCurrentUser()).setTwitterId(ParseTwitterUtils.getTwitter().getScreenName());
                        userApi.save(UserParse.getCurrentUser());
                    }
                } else {
                    e.printStackTrace();
                    subject.onError(e);
                }
            }
        });

        return subject;
    }

    /**
     * Unlinks Twitter, then sets the stored Twitter id to an empty string and saves the user; the
     * subject completes before that save.
     */
    public Observable<Void> unlinkUserWithTwitter() {
        final AsyncSubject<Void> subject = AsyncSubject.create();
        ParseTwitterUtils.unlinkInBackground(UserParse.getCurrentUser(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    subject.onCompleted();
                    ((UserParse)UserParse.getCurrentUser()).setTwitterId("");
                    userApi.save(UserParse.getCurrentUser());
                } else {
                    e.printStackTrace();
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    /**
     * Facebook counterpart of unlinkUserWithTwitter, setting the stored Facebook id to an empty
     * string.
     */
    public Observable<Void> unlinkUserWithFacebook() {
        final AsyncSubject<Void> subject = AsyncSubject.create();
        ParseFacebookUtils.unlinkInBackground(UserParse.getCurrentUser(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    subject.onCompleted();
                    ((UserParse)UserParse.getCurrentUser()).setFacebookId("");
                    userApi.save(UserParse.getCurrentUser());
                } else {
                    e.printStackTrace();
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    /**
     * Looks the permission up in the list kept by SettingsManager instead of asking Facebook. Only
     * the name is compared; the status field is not consulted, and a null list gives false.
     */
    public static boolean hasUserFacebookPermission(Context context, String permission) {
        boolean result = false;
        List<FacebookPermission> permissions = SettingsManager.getInstance(context).getActiveFacebookPermissions();
        if (permissions != null) {
            for (FacebookPermission p : permissions) {
                if (p.getPermission().equals(permission)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Refreshes the stored permission JSON. With no access token it saves an empty string instead;
     * otherwise it asynchronously GETs the user's permissions edge and stores the raw response
     * JSON. The listener fires only when a JSON body arrives, so a failed request leaves the
     * stored value as it was and calls nothing.
     */
    public static void requestForUserPermissions(final Context context, final IFacebookPermissionProvider iFacebookPermissionProvider) {
        if (AccessToken.getCurrentAccessToken() == null) {
            SettingsManager.getInstance(context).saveFacebookPermissions("");
        } else {
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + AccessToken.getCurrentAccessToken().getUserId() + "/permissions", null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (context != null && response != null && response.getJSONObject() != null) {
                        SettingsManager.getInstance(context).saveFacebookPermissions(response.getJSONObject().toString());
                        if (iFacebookPermissionProvider != null) {
                            iFacebookPermissionProvider.onPermissionLoaded();
                        }
                    }
                }
            });

            request.executeAsync();
        }
    }

    /**
     * Results of interactWithFacebook and sendTweet, called from their background threads.
     */
    public interface ISocialProvider {
        void onActionSend();
        void onError(Throwable error);
        /**
         * Receives the same room and action that failed with Graph error 200.
         */
        void onMissingPermission(Room room, String action);
    }

    /**
     * Called after requestForUserPermissions has stored a new permission list.
     */
    public interface IFacebookPermissionProvider {
        void onPermissionLoaded();
    }
}
