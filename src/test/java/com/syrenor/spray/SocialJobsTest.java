/*
 * Drives the app's Facebook and Twitter flows end to end under Robolectric, against social
 * services and a Parse server on the local machine. Each test first makes the person's social
 * account through service(), then clicks through the app's screens. It completes each sign-in by
 * posting the login form itself and handing the redirect to the dialog's WebViewClient. Last, it
 * reads back what the Parse server and the social services recorded. newDevice clears the
 * in-memory SDK login state before every test, and every test relies on the per-test email and
 * screen name and on the base class's server, waitFor, follow, loggedInUser and startAtTabs
 * helpers.
 */
package com.syrenor.spray;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.spray.SprayActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.EditProfileActivity;
import com.syrenor.spray.ui.widget.ImageToggleButton;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import roboguice.RoboGuice;
import rx.subjects.BehaviorSubject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook and Twitter: logging in, linking and unlinking from settings, sharing a spray from the
 * composer, and the Facebook likes that become the user's interests. The services are the local
 * stand-ins (stubs/parse-server/social), where each test first makes the person's account.
 */
@Config(shadows = SocialJobsTest.ShadowGraphRequest.class, instrumentedPackages = "com.facebook")
public class SocialJobsTest extends SprayTestCase {
    /**
     * Base address of the social services; service() adds its paths to it, and the share test
     * builds the Facebook OAuth page from it.
     */
    private static final String SERVICES = "http://127.0.0.1:1337";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The person's logins, new for each test: the services outlive a test. */
    private final String email = "fay" + System.nanoTime() + "@example.com";
    /**
     * The modulo keeps at most eight digits after "tom", so the screen name stays short while
     * still changing from test to test.
     */
    private final String screenName = "tom" + System.nanoTime() % 100000000;

    /**
     * The app as installed: with the INTERNET permission its manifest asks for. The Facebook SDKs keep
     * their token and any unfinished login in memory across the tests of one run; a new device has none.
     */
    @Before
    public void newDevice() throws Exception {
        shadowOf(app).grantPermissions(INTERNET);
        // With a token left over from an earlier test, the app would start out already signed in
        // to Facebook.
        AccessToken.setCurrentAccessToken(null);
        // ParseFacebookUtils keeps its controller in a static field, so set(null, null) clears it
        // for the whole class; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails here.
        Field controller = ParseFacebookUtils.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(null, null);
    }

    /**
     * Two logins with the same Facebook account: the first must sign up, the second must find the
     * user it made.
     */
    @Test
    public void facebookLogInSignsUpANewUserAndLogsInAReturningOneWithHerLikesAsInterests() throws Exception {
        String fay = facebookAccount();
        // The Chess interest for page p2 exists before she logs in, with no users, so the checks
        // at the end can tell whether the app reused it or made a second one.
        String chess = new JSONObject(server("POST", "/classes/Interest", "{\"name\":\"Chess\",\"type\":\"facebook\","
                + "\"facebookPageId\":\"p2\",\"users\":[]}")).getString("objectId");

        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_facebook).performClick();
        signInWithFacebook(login);
        waitFor("the new user's profile to open", login::isFinishing);
        // A user made by this login is sent to edit her profile rather than straight to the tabs.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        JSONObject user = onlyUser();
        assertEquals(fay, user.getJSONObject("authData").getJSONObject("facebook").getString("id"));
        // Five fields are joined with '|' so that a single failing assertion shows every
        // mismatched value at once.
        assertEquals("Fay Doe|" + fay + "|" + email + "|female|Facebook", user.optString("displayName") + "|"
                + user.optString("facebookId") + "|" + user.optString("emailAddress") + "|" + user.optString("gender")
                + "|" + user.getString("authType"));
        assertTrue(user.has("image") && user.has("imageInbox"));

        // Logging out leaves the account on the server, so the next login with the same Facebook
        // account is a returning one.
        ParseUser.logOut();
        login = openLogin();
        login.findViewById(R.id.btn_facebook).performClick();
        signInWithFacebook(login);
        waitFor("the returning user's tabs to open", login::isFinishing);
        assertEquals(TabsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        // Two interests are expected: Jazz from page p1, which the app must create, and the
        // existing Chess for p2, which it must add her to.
        waitFor("her likes as interests", () -> interestsOf(user.optString("objectId")).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Jazz", "Chess")), interestsOf(user.getString("objectId")));
        // Still exactly one interest for page p2, so the app matched it by facebookPageId instead
        // of creating another.
        assertEquals(1, new JSONObject(server("GET", "/classes/Interest?where="
                + enc("{\"facebookPageId\":\"p2\"}"), null)).getJSONArray("results").length());
        // Her pointer was added once to the reused interest's users, which was empty when made.
        assertEquals(1, new JSONObject(server("GET", "/classes/Interest/" + chess, null)).getJSONArray("users").length());
    }

    @Test
    public void twitterLogInSignsUpANewUserAndLogsInAReturningOne() throws Exception {
        // The id the Twitter service gives the account, expected later under authData.twitter.id.
        String tom = twitterAccount();

        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_twitter).performClick();
        signInWithTwitter();
        waitFor("the new user's profile to open", login::isFinishing);
        assertEquals(EditProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        JSONObject user = onlyUser();
        assertEquals(tom, user.getJSONObject("authData").getJSONObject("twitter").getString("id"));
        // For Twitter the screen name serves as both the display name and the twitterId.
        assertEquals(screenName + "|" + screenName + "|Twitter", user.getString("displayName") + "|" + user.getString("twitterId")
                + "|" + user.getString("authType"));
        assertTrue(user.has("image") && user.has("imageInbox"));

        ParseUser.logOut();
        login = openLogin();
        login.findViewById(R.id.btn_twitter).performClick();
        signInWithTwitter();
        waitFor("the returning user's tabs to open", login::isFinishing);
        assertEquals(TabsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * Each settings row links its network on the first click, and on the next click asks for
     * confirmation and unlinks it.
     */
    @Test
    public void facebookAndTwitterAreLinkedAndUnlinkedFromSettings() throws Exception {
        String fay = facebookAccount();
        String tom = twitterAccount();
        // Ann is signed in with a phone number, so neither network is linked when the settings
        // open.
        String me = loggedInUser("5550001", "Ann").getObjectId();
        TabsActivity tabs = startAtTabs();
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // The settings rows are built after the tab is selected, so the click must wait until they
        // exist.
        waitFor("the settings rows", () -> tabs.findViewById(R.id.settings_link_with_facebook) != null);

        tabs.findViewById(R.id.settings_link_with_facebook).performClick();
        signInWithFacebook(tabs);
        waitFor("the Facebook id saved", () -> fay.equals(userField(me, "facebookId")));
        assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
        waitFor("her likes as interests", () -> interestsOf(me).equals(new HashSet<>(Arrays.asList("Jazz", "Chess"))));

        // A second click on the row, now linked, brings up the confirmation dialog that confirm()
        // accepts.
        tabs.findViewById(R.id.settings_link_with_facebook).performClick();
        confirm();
        // userField gives null when the field is absent, so this passes only once the field exists
        // and is set to the empty string.
        waitFor("the Facebook id cleared", () -> "".equals(userField(me, "facebookId")));
        assertFalse(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));

        tabs.findViewById(R.id.settings_link_with_twitter).performClick();
        signInWithTwitter();
        waitFor("the Twitter name saved", () -> screenName.equals(userField(me, "twitterId")));
        // The Twitter link is also stored in the user's authData, under the id the Twitter service
        // assigned.
        assertEquals(tom, new JSONObject(server("GET", "/users/" + me, null)).getJSONObject("authData")
                .getJSONObject("twitter").getString("id"));

        tabs.findViewById(R.id.settings_link_with_twitter).performClick();
        confirm();
        waitFor("the Twitter name cleared", () -> "".equals(userField(me, "twitterId")));
        assertFalse(ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()));
    }

    /**
     * Ann already has Facebook linked with read scopes; in the composer she links Twitter, turns
     * on both share buttons and sends, and each service must record the share.
     */
    @Test
    public void sprayIsSharedToFacebookAndTwitterFromTheComposer() throws Exception {
        String fay = facebookAccount();
        String tom = twitterAccount();
        UserParse me = loggedInUser("5550001", "Ann");
        // Ann linked Facebook earlier, with the read permissions the app asks for.
        String appId = app.getString(R.string.facebook_app_id);
        String token = Uri.parse(signIn(SERVICES + "/facebook/v2.5/dialog/oauth?client_id=" + appId
                + "&redirect_uri=fbconnect://success&scope=public_profile,email,user_likes", "email=" + enc(email)
                + "&password=secret").replace('#', '?')).getQueryParameter("access_token");
        // Only the token, app id and user id are set; waitForCompletion blocks until the link is
        // saved, so the composer opens with Facebook already linked.
        ParseFacebookUtils.linkInBackground(me, new AccessToken(token, appId, fay, null, null, null, null, null))
                .waitForCompletion();
        SprayActivity composer = composerWithSomeoneAround();

        ImageToggleButton twitter = (ImageToggleButton) composer.findViewById(R.id.fragment_new_spray_twitter_button);
        // Twitter is not linked yet, so this click starts the Twitter sign-in rather than turning
        // sharing on.
        twitter.performClick();
        signInWithTwitter();
        waitFor("Twitter linked", () -> ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()) && twitter.isClickable());
        // Once linking is done and the button is clickable again, this click turns on Twitter
        // sharing, which the isActive check below expects.
        twitter.performClick();
        ImageToggleButton facebook = (ImageToggleButton) composer.findViewById(R.id.fragment_new_spray_facebook_button);
        // Facebook is linked but only with read scopes; turning sharing on starts a second
        // Facebook login for the publish permission.
        facebook.performClick();
        signInWithFacebook(composer);
        waitFor("Facebook sharing on, with the publish permission", facebook::isActive);
        assertTrue(twitter.isActive());

        ((EditText) composer.findViewById(R.id.fragment_new_spray_editText)).setText("Who is up for a run?");
        composer.findViewById(R.id.send_button).performClick();
        waitFor("the spray to be sent", composer::isFinishing);
        // The share ids are written to the spray after the composer closes, so this polls spray()
        // until both are present.
        waitFor("the shares kept on the spray", () -> spray().has("appLink") && spray().has("tweetId"));
        JSONObject spray = spray();
        // The first action recorded on Fay's account must be the send action, pointing at the
        // spray's app link.
        JSONObject action = service("GET", "/facebook/accounts/" + fay).getJSONArray("actions").getJSONObject(0);
        assertEquals("syrenor:send|" + spray.getString("appLink"), action.getString("action") + "|"
                + action.getJSONObject("params").getString("spray"));
        // The app link ends with the spray's Room objectId followed by "/1".
        assertTrue(spray.getString("appLink").endsWith("/spray/" + spray.getString("objectId") + "/1"));
        JSONObject tweet = service("GET", "/twitter/accounts/" + tom).getJSONArray("tweets").getJSONObject(0);
        assertEquals(spray.getString("tweetId"), tweet.getString("id_str"));
        // The tweet is the spray's text, a newline, then its app link.
        assertEquals("Who is up for a run?\n" + spray.getString("appLink"), tweet.getString("text"));
    }

    // ----------------------------------------------------------------------------------------------

    private LoginActivity openLogin() {
        // setup() carries the splash screen through create, start and resume; the continue button
        // appears only afterwards, hence the wait.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View next = splash.findViewById(R.id.button_continue);
        waitFor("the continue button", () -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        return follow(splash, LoginActivity.class);
    }

    /**
     * The Facebook login the activity started: FacebookActivity, made as Android starts an activity
     * for a result (it knows its caller), the person signing in on its page, its result back.
     */
    private void signInWithFacebook(Activity from) throws Exception {
        // The app started FacebookActivity for a result, so its intent is taken from the caller's
        // list of started activities.
        Intent request = startedLast(from, FacebookActivity.class);
        ActivityController<FacebookActivity> started = Robolectric.buildActivity(FacebookActivity.class, request);
        // The calling activity is set before setup() so it is already in place when
        // FacebookActivity is created.
        shadowOf(started.get()).setCallingActivity(from.getComponentName());
        FacebookActivity dialog = started.setup().get();
        signInOnWebDialog("email=" + enc(email) + "&password=secret");
        waitFor("the Facebook login to finish", dialog::isFinishing);
        // Passing back the original request lets Robolectric match it to the request code the app
        // used, so the result reaches the caller's onActivityResult.
        shadowOf(from).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** The person signs in on the Twitter page the app shows. */
    private void signInWithTwitter() throws Exception {
        signInOnWebDialog("screen_name=" + screenName + "&password=secret");
    }

    /** The intent of the activity of the given type started last, which the app started for a result. */
    private static Intent startedLast(Activity from, Class<? extends Activity> type) {
        // One-element array, because the lambda below cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            // Drains every intent the activity started and keeps the last one of the given type;
            // the others are consumed, so later getNextStartedActivity calls no longer see them.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())
                        ? next : found[0];
            }
            // found[0] persists across polls, so a match seen once ends the wait even if nothing
            // new starts afterwards.
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * What the person does on the sign-in page a web dialog shows: sends its form filled in, and the
     * page's answer, a redirect, goes to the dialog's WebViewClient as the WebView would pass it on.
     * (Robolectric's WebView loads no page; its address is taken as Android parses it.)
     */
    private static void signInOnWebDialog(String form) throws Exception {
        waitFor("a sign-in page", () -> webView() != null);
        WebView web = webView();
        // The dialog's WebView records the address it was asked to load, and that page is where
        // the form gets posted.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Rebuilds the address from scheme, authority, encoded path and encoded query, leaving any
        // fragment out of the request.
        String answer = signIn(page.getScheme() + "://" + page.getAuthority() + page.getEncodedPath() + "?"
                + page.getEncodedQuery(), form);
        // The Location header goes to the dialog's client as a redirect would, and the client
        // reads the login result from it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer);
    }

    private static String signIn(String page, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable; the target
        // is an app callback address, not a page.
        connection.setInstanceFollowRedirects(false);
        send(connection, "POST", "application/x-www-form-urlencoded", form);
        // Any answer other than a redirect, such as a rejected password, fails the test here.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static WebView webView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing counts; after one sign-in the dismissed dialog stays the
        // latest until the next one opens.
        return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), WebView.class) : null;
    }

    /**
     * Depth-first search that returns the first view of the type, checking the view itself before
     * its children.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The ViewGroup check in the loop condition makes a leaf view end the loop at once and
        // return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void confirm() {
        // Waits until the latest dialog is a showing AlertDialog; a sign-in dialog from earlier
        // could still be the latest one.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Someone with a Facebook account who likes two pages; her password is "secret". */
    private String facebookAccount() throws Exception {
        // Both pages are liked, and the service answers with the account's id, which the tests
        // compare with the facebookId and authData stored on the user.
        return service("POST", "/facebook/accounts", "{\"name\":\"Fay Doe\",\"email\":\"" + email + "\","
                + "\"gender\":\"female\",\"password\":\"secret\",\"likes\":[{\"id\":\"p1\",\"name\":\"Jazz\"},"
                + "{\"id\":\"p2\",\"name\":\"Chess\"}]}").getString("id");
    }

    private String twitterAccount() throws Exception {
        return service("POST", "/twitter/accounts", "{\"screen_name\":\"" + screenName + "\",\"password\":\"secret\"}")
                .getString("id");
    }

    private static JSONObject service(String method, String path) throws Exception {
        return service(method, path, null);
    }

    private static JSONObject service(String method, String path, String json) throws Exception {
        // Every social service call goes to the SERVICES host; a null json sends no body.
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICES + path).openConnection();
        send(connection, method, "application/json", json);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static void send(HttpURLConnection connection, String method, String type, String body) throws Exception {
        connection.setRequestMethod(method);
        // Without a body, doOutput stays false; on the JVM's HttpURLConnection, setting it would
        // turn a GET into a POST.
        if (body != null) {
            connection.setRequestProperty("Content-Type", type);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The one user on the server besides the support team's. */
    private JSONObject onlyUser() throws Exception {
        // The $ne query leaves out the support team's user, whose id the app keeps in its
        // resources.
        JSONArray users = new JSONObject(server("GET", "/users?where=" + enc("{\"objectId\":{\"$ne\":\""
                + app.getString(R.string.spray_support_team_id) + "\"}}"), null)).getJSONArray("results");
        // The message lists every user found, so a failing count shows which extra users exist.
        assertEquals(users.toString(), 1, users.length());
        return users.getJSONObject(0);
    }

    private static String userField(String id, String field) {
        try {
            // Checked exceptions are wrapped so this can be called inside waitFor conditions.
            return new JSONObject(server("GET", "/users/" + id, null)).optString(field, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The names of the interests that list the user. */
    private static Set<String> interestsOf(String userId) {
        try {
            // Matches interests whose users array holds a pointer to this user.
            JSONArray interests = new JSONObject(server("GET", "/classes/Interest?where=" + enc("{\"users\":"
                    + "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId + "\"}}"), null))
                    .optJSONArray("results");
            Set<String> names = new HashSet<>();
            // No results yet while the server hasn't made the class and its fields.
            for (int i = 0; interests != null && i < interests.length(); i++) {
                names.add(interests.getJSONObject(i).getString("name"));
            }
            return names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject spray() {
        try {
            // The first Room with roomType 0; with none, getJSONObject(0) throws, wrapped like the
            // other lookups.
            return new JSONObject(server("GET", "/classes/Room?where=" + enc("{\"roomType\":0}"), null))
                    .getJSONArray("results").getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String enc(String text) throws Exception {
        // Form encoding for query strings: spaces become '+' and the JSON's quotes and braces are
        // percent-escaped.
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * Ann follows Bob, 100 m away; her phone knows where she is, the location service the tabs start
     * publishes Bob as someone around, and she opens the composer from the radar for him.
     */
    private SprayActivity composerWithSomeoneAround() throws Exception {
        // Bob is a second user, with the password UserUtils.getUserPassword gives for his phone
        // number.
        String bob = new JSONObject(server("POST", "/users", "{\"username\":\"5550002\",\"password\":\""
                + UserUtils.getUserPassword("5550002") + "\",\"displayName\":\"Bob\"}")).getString("objectId");
        String pointer = "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + bob + "\"}";
        // Bob is 0.0009 degrees of latitude north of Ann; at about 111 km a degree, that is about
        // 100 m.
        server("POST", "/classes/Location", "{\"user\":" + pointer + ",\"coords\":{\"__type\":\"GeoPoint\","
                + "\"latitude\":52.2310,\"longitude\":21.01}}");
        // AddRelation adds Bob to Ann's friends, so he is someone she follows.
        server("PUT", "/users/" + ParseUser.getCurrentUser().getObjectId(), "{\"friends\":{\"__op\":\"AddRelation\","
                + "\"objects\":[" + pointer + "]}}");
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2301);
        here.setLongitude(21.01);
        here.setAccuracy(10);
        // The fix is stamped with the current time, so it is recent when the app reads it.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // MediaInfo(200, 0): every media the player shadow is asked about lasts 200 ms and
        // prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        TabsActivity tabs = startAtTabs();
        // Robolectric only records the service the tabs ask to start; here it is created and run
        // by hand.
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The people-around subject is taken from the app's RoboGuice injector; a non-null value
        // means the service has published its first result.
        BehaviorSubject<PeopleAround> around = RoboGuice.getInjector(app)
                .getInstance(Key.get(new TypeLiteral<BehaviorSubject<PeopleAround>>() { }));
        waitFor("the people around", () -> around.getValue() != null);
        waitFor("the radar on top of the spray box", () -> tabs.findViewById(R.id.sprayView) != null);
        tabs.findViewById(R.id.sprayView).performClick();
        View newSpray = tabs.findViewById(R.id.view_fullscreen_radar_newSprayButton);
        tabs.findViewById(R.id.number_of_people_arrow_down).performClick();
        // The radar enables the new spray button only after the number of recipients has been
        // picked.
        waitFor("the new spray button", newSpray::isEnabled);
        newSpray.performClick();
        return follow(tabs, SprayActivity.class);
    }

    /**
     * Android's HttpURLConnection sends a request that has no body whatever its streaming mode; the
     * JVM's refuses to read the answer to a GET set to chunked streaming, as the Facebook SDK sets
     * every Graph request. On this runtime its connections are made as before, less that mode.
     */
    @Implements(value = GraphRequest.class, isInAndroidSdk = false)
    public static class ShadowGraphRequest {
        /**
         * Runs in place of the SDK's own static createConnection; the Config's
         * instrumentedPackages entry is what lets Robolectric shadow this com.facebook class.
         */
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The same two headers the Graph requests carry, with no streaming mode set on the
            // connection.
            connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }
}
