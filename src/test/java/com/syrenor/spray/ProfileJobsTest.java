/*
 * Runs profile, follow, block, edit and logout flows through the real activities under
 * Robolectric, seeding data on the local server and reading the outcome both from the server's
 * REST answers and from the app's local database through RoboGuice-injected DAOs and RoomApi.
 * Hand-offs between activities go through open, which pauses the current activity before taking
 * the one it started, and back, which delivers a stored result and resumes the lower activity, so
 * the tests follow the pause and resume order of a real stack. Views are located by type with find
 * and findAll, a depth-first walk of the view tree. spray and privateChat create Room and Message
 * rows shaped as the app sends them.
 */
package com.syrenor.spray;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.settings.SettingsActivity;
import com.syrenor.spray.ui.modules.tabs.CustomSprayTabLayout;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.EditProfileActivity;
import com.syrenor.spray.ui.modules.user.UserAccountActivity;
import com.syrenor.spray.ui.modules.user.profileheader.CurrentUserHeaderView;
import com.syrenor.spray.ui.widget.BlockButton;
import com.syrenor.spray.ui.widget.FollowToggleButton;
import com.syrenor.spray.ui.widget.OptionInSettingsView;
import com.syrenor.spray.ui.widget.group.userslist.UsersGroupView;
import com.syrenor.spray.ui.widget.sprayview.BoardSprayView;
import com.syrenor.spray.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import roboguice.RoboGuice;
import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile and social jobs, each started from the main tabs against the local server with two users.
 */
public class ProfileJobsTest extends SprayTestCase {

    @Test
    public void ownProfileShowsSpraysFollowingsAndInterestsAndAnAvatarOpensAnotherProfile() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        ann.setAbout("Hello there");
        ann.save();
        // The follow relation is added directly on the server, so the profile has to load it from
        // there to show the followed user.
        server("PUT", "/users/" + ann.getObjectId(), "{\"friends\":{\"__op\":\"AddRelation\",\"objects\":["
                + pointer("_User", bob) + "]}}");
        // The Interest row lists the logged-in user in its users array; the profile is expected to
        // show the interest's name.
        server("POST", "/classes/Interest", "{\"name\":\"Climbing\",\"users\":[" + pointer("_User", ann.getObjectId()) + "]}");
        // The user sprays to themselves: the sender is also the only person in range.
        spray(ann.getObjectId(), "My first spray", ann.getObjectId());

        TabsActivity tabs = startAtTabs();
        // Tab index 1 of the main tab layout is where these tests find the own profile.
        mainTab(tabs, 1);
        waitForTexts(tabs, "Ann", "Hello there", "Climbing", "My first spray");

        // With an always-true condition, find returns the first view of that type in depth-first
        // order, so the header, its tab layout and its user group are each the first such view
        // found.
        CurrentUserHeaderView header = find(tabs.getWindow().getDecorView(), CurrentUserHeaderView.class, v -> true);
        TabLayout profileTabs = find(header, TabLayout.class, v -> true);
        UsersGroupView followed = find(header, UsersGroupView.class, v -> true);
        waitFor("the followed user in the profile", () -> {
            if (!followed.isShown()) {
                // A reloaded header shows the interests again: the user taps "connected" once more.
                profileTabs.getTabAt(0).select();
                profileTabs.getTabAt(1).select();
            }
            return texts(followed).contains("Bob");
        });
        // The avatar is reached through the name label's parent, so the label and the avatar must
        // sit in the same row layout.
        TextView bobsName = find(followed, TextView.class, v -> "Bob".equals(v.getText().toString()));
        ((View) bobsName.getParent()).findViewById(R.id.avatar_view).performClick();

        // open pauses the tabs before taking the profile activity they started.
        UserAccountActivity bobsProfile = open(tabs, UserAccountActivity.class);
        FollowToggleButton followButton = find(bobsProfile.getWindow().getDecorView(), FollowToggleButton.class, v -> true);
        // The wait ends only when the name and the Following label are both present.
        waitFor("Bob's profile with the follow state", () -> visibleTexts(bobsProfile).contains("Bob")
                && "Following".equals(followButton.getText().toString()));
    }

    @Test
    public void editNameAboutAndPicture() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        mainTab(tabs, 1);
        waitForTexts(tabs, "Ann");
        View picture = tabs.findViewById(R.id.avatarView).findViewById(R.id.avatar_image_view);
        // The user has no picture yet, so the image view starts gone; the end of the test expects
        // it visible.
        assertEquals(View.GONE, picture.getVisibility());
        // Meanwhile three people follow Ann from their phones.
        server("PUT", "/users/" + ann.getObjectId(), "{\"numberOfFollowers\":3}");
        tabs.findViewById(R.id.followersLabelTextView).performClick();
        // peek leaves the intent queued, so open below can still take the started editor while the
        // intent is kept for delivering the result later.
        Intent editIntent = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        EditProfileActivity edit = open(tabs, EditProfileActivity.class);

        ((TextView) edit.findViewById(R.id.userNameEditText)).setText("Annie");
        ((TextView) edit.findViewById(R.id.userDescEditText)).setText("Climbs on weekends");
        // Storage permissions are granted before the photo tap, so the chooser is started with
        // them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        edit.findViewById(R.id.profilePhoto).performClick();
        // The test fails here if the tap did not start an activity for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertNotNull("the picture chooser", chooser);
        // The camera app writes the photo where it was asked to, and answers with no data.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A 400 by 300 bitmap is written as a JPEG at quality 90 to the temporary file path from
        // StorageUtils, the place the test treats as the camera's target.
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getPathToTemporaryFile(edit))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result reuses the chooser's own intent, with RESULT_OK and null data, as the comment
        // above describes.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The upload counts as done once the server user has an imageInbox field.
        waitFor("the picture on the server", () -> userOnServer(ann.getObjectId()).has("imageInbox"));

        edit.findViewById(R.id.continueButton).performClick();
        assertTrue(edit.isFinishing());
        // back hands the editor's result code and intent to the tabs through the stored intent,
        // then resumes them.
        back(tabs, edit, editIntent);

        waitFor("the new name and about on the server", () -> "Annie".equals(userOnServer(ann.getObjectId()).optString("displayName"))
                && "Climbs on weekends".equals(userOnServer(ann.getObjectId()).optString("about")));
        UserDao userDao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserDao.class);
        // The local row must carry both edits, a thumbnail and the follower count of 3 set on the
        // server earlier, so the refresh must take server fields beyond the ones edited.
        waitFor("the new profile in the local database", () -> {
            User local = userDao.findByServerId(ann.getObjectId()).toBlocking().first();
            return "Annie".equals(local.getDisplayName()) && "Climbs on weekends".equals(local.getAbout())
                    && local.getImageThumbnail() != null && local.getNumberOfFollowers() == 3;
        });
        waitForTexts(tabs, "Annie", "Climbs on weekends");
        // The same picture view found at the start is checked, now visible.
        assertEquals(View.VISIBLE, picture.getVisibility());
    }

    @Test
    public void editRefusesABlankNameAndSavesNothingOffline() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        mainTab(tabs, 1);
        waitForTexts(tabs, "Ann");
        tabs.findViewById(R.id.followersLabelTextView).performClick();
        EditProfileActivity edit = open(tabs, EditProfileActivity.class);
        TextView name = (TextView) edit.findViewById(R.id.userNameEditText);

        // A name of spaces only counts as blank: the editor stays open with the error set on the
        // field.
        name.setText("  ");
        edit.findViewById(R.id.continueButton).performClick();
        assertFalse(edit.isFinishing());
        assertEquals("The user name cannot be empty", name.getError().toString());

        name.setText("Annie");
        ConnectivityManager connectivity = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; the editor must stay open, show the
        // message and leave the name unchanged both on the server and in the in-memory UserParse
        // object.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        edit.findViewById(R.id.continueButton).performClick();
        assertFalse(edit.isFinishing());
        waitForTexts(edit, "No internet connection");
        assertEquals("Ann", userOnServer(ann.getObjectId()).getString("displayName"));
        assertEquals("Ann", ann.getDisplayName());
    }

    @Test
    public void followAndUnfollowFromASpraysAvatar() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        // The spray goes from the other user to both users, so it appears in the logged-in user's
        // spray box.
        spray(bob, "Hi from Bob", ann.getObjectId(), bob);

        TabsActivity tabs = startAtTabs();
        UserAccountActivity bobsProfile = openProfileFromSpray(tabs, "Hi from Bob");
        FollowToggleButton followButton = find(bobsProfile.getWindow().getDecorView(), FollowToggleButton.class, v -> true);
        // The button is also checked for being enabled, so the wait ends only in a settled state,
        // not while a request is still in flight.
        waitFor("the follow button", () -> followButton.isEnabled() && "Follow".equals(followButton.getText().toString()));

        followButton.performClick();
        waitFor("following", () -> followButton.isEnabled() && "Following".equals(followButton.getText().toString()));
        // After following, the followed user's follower count, the friends relation, the stored
        // numberOfFollowing and the local followed list must all agree.
        assertEquals(1, userOnServer(bob).getInt("numberOfFollowers"));
        JSONArray friends = related(ann.getObjectId(), "friends");
        assertTrue(ids(friends).contains(bob));
        // numberOfFollowing is compared with the relation's actual length, not with a fixed 1.
        assertEquals(friends.length(), userOnServer(ann.getObjectId()).getInt("numberOfFollowing"));
        assertTrue(followedLocally(ann.getObjectId()).contains(bob));

        followButton.performClick();
        waitFor("not following", () -> followButton.isEnabled() && "Follow".equals(followButton.getText().toString()));
        // After unfollowing, the count returns to 0 and the user leaves the relation and the local
        // list.
        assertEquals(0, userOnServer(bob).getInt("numberOfFollowers"));
        friends = related(ann.getObjectId(), "friends");
        assertFalse(ids(friends).contains(bob));
        assertEquals(friends.length(), userOnServer(ann.getObjectId()).getInt("numberOfFollowing"));
        assertFalse(followedLocally(ann.getObjectId()).contains(bob));
    }

    @Test
    public void aFailedFollowKeepsTheButtonAsItWas() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        spray(bob, "Hi from Bob", ann.getObjectId(), bob);
        TabsActivity tabs = startAtTabs();
        UserAccountActivity bobsProfile = openProfileFromSpray(tabs, "Hi from Bob");
        FollowToggleButton followButton = find(bobsProfile.getWindow().getDecorView(), FollowToggleButton.class, v -> true);
        waitFor("the follow button", () -> followButton.isEnabled() && "Follow".equals(followButton.getText().toString()));

        // Bob leaves meanwhile, so the server cannot find whom to follow.
        server("DELETE", "/users/" + bob, null);
        followButton.performClick();
        // The button is disabled right after the click, before the request has an answer.
        assertFalse(followButton.isEnabled());
        waitFor("the button back", followButton::isEnabled);
        // Once enabled again, the label is still Follow and nothing was recorded on the server or
        // locally.
        assertEquals("Follow", followButton.getText().toString());
        assertFalse(ids(related(ann.getObjectId(), "friends")).contains(bob));
        assertFalse(followedLocally(ann.getObjectId()).contains(bob));
    }

    @Test
    public void blockAndUnblockFromTheProfileAndUnblockFromSettings() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        spray(bob, "Hi from Bob", ann.getObjectId(), bob);

        TabsActivity tabs = startAtTabs();
        UserAccountActivity bobsProfile = openProfileFromSpray(tabs, "Hi from Bob");
        BlockButton blockButton = find(bobsProfile.getWindow().getDecorView(), BlockButton.class, v -> true);
        waitFor("the block button", () -> blockButton.isEnabled() && "Block".equals(blockButton.getText().toString()));

        blockButton.performClick();
        waitFor("blocked", () -> blockButton.isEnabled() && "Blocked".equals(blockButton.getText().toString()));
        // The latest dialog carries the confirmation text.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("User blocked"));
        // Exactly one blocked user is expected, both in the usersBlocked relation and in the local
        // table.
        assertEquals(Collections.singletonList(bob), ids(related(ann.getObjectId(), "usersBlocked")));
        assertEquals(Collections.singletonList(bob), blockedLocally(ann.getObjectId()));
        // What Bob sends now is kept away from Ann's spray box and inbox.
        spray(bob, "Still there?", ann.getObjectId(), bob);
        privateChat(bob, "Psst", ann.getObjectId());
        // Both lists are read for the local user with the arguments 0 and 10; the blocked sender
        // must be missing from each.
        assertFalse(senders(roomApi().spraysForUser(localUser(ann.getObjectId()), 0, 10)).contains(bob));
        assertFalse(senders(roomApi().chatsForUser(localUser(ann.getObjectId()), 0, 10)).contains(bob));

        blockButton.performClick();
        waitFor("unblocked", () -> blockButton.isEnabled() && "Block".equals(blockButton.getText().toString()));
        assertEquals(0, related(ann.getObjectId(), "usersBlocked").length());
        assertTrue(blockedLocally(ann.getObjectId()).isEmpty());
        // After unblocking, the private chat sent while blocked appears in the chat list again.
        assertTrue(senders(roomApi().chatsForUser(localUser(ann.getObjectId()), 0, 10)).contains(bob));

        blockButton.performClick();
        waitFor("blocked again", () -> blockButton.isEnabled() && "Blocked".equals(blockButton.getText().toString()));
        // The profile finishes before back, and the null intent skips result delivery.
        bobsProfile.finish();
        back(tabs, bobsProfile, null);

        mainTab(tabs, 0);
        // In this test the settings_faq row opens SettingsActivity.
        settingsRow(tabs, R.id.settings_faq).performClick();
        SettingsActivity settings = open(tabs, SettingsActivity.class);
        // The list loads when the screen resumes with the current user known; if the user came
        // later, it shows once the user comes back to the screen.
        long settled = System.currentTimeMillis() + 3000;
        // settled is a three-second cap, so this first wait ends either with the name shown or
        // once that time has passed, without failing.
        waitFor("the list", () -> visibleTexts(settings).contains("Bob") || System.currentTimeMillis() > settled);
        // If the name is still missing, a pause and resume makes the screen load the list again,
        // as the comment above explains.
        if (!visibleTexts(settings).contains("Bob")) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        }
        waitForTexts(settings, "Bob");
        TextView row = find(settings.findViewById(R.id.blocked_user_settings_list), TextView.class,
                v -> "Bob".equals(v.getText().toString()));
        ((View) row.getParent()).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the unblocked message", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("User unblocked"));
        assertEquals(0, related(ann.getObjectId(), "usersBlocked").length());
        assertTrue(blockedLocally(ann.getObjectId()).isEmpty());
    }

    @Test
    public void logOutFromSettings() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        UserDao userDao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserDao.class);
        // Waits until the user has a local row, so the null check at the end shows that logging
        // out removed it.
        waitFor("the user in the local database", () -> userDao.findByServerId(ann.getObjectId()).toBlocking().first() != null);

        mainTab(tabs, 0);
        // The settings row that logs out.
        settingsRow(tabs, R.id.settings_recent_location).performClick();

        follow(tabs, LoginActivity.class);
        assertTrue(tabs.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        // The local row lookup must now emit null.
        assertNull(userDao.findByServerId(ann.getObjectId()).toBlocking().first());
    }

    private UserAccountActivity openProfileFromSpray(TabsActivity tabs, String sprayText) {
        // Waits for a BoardSprayView whose texts contain the message, then searches again to get
        // the view, because the wait only reports whether one exists.
        waitFor("the spray in the spray box", () -> find(tabs.getWindow().getDecorView(), BoardSprayView.class,
                v -> texts(v).contains(sprayText)) != null);
        BoardSprayView spray = find(tabs.getWindow().getDecorView(), BoardSprayView.class, v -> texts(v).contains(sprayText));
        spray.findViewById(R.id.avatarViewItem).performClick();
        return open(tabs, UserAccountActivity.class);
    }

    /** The activity that the given one started, opened over it: the one below is paused, as Android does. */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        // Pausing first follows Android's order, where the lower activity pauses before the next
        // one comes up.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return follow(from, expected);
    }

    /** Back from the top activity: the one below gets its result, if it asked for one, and resumes. */
    private static void back(Activity below, Activity top, Intent startedForResult) {
        // A null intent means the top activity was not started for a result here, so nothing is
        // delivered.
        if (startedForResult != null) {
            shadowOf(below).receiveResult(startedForResult, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
    }

    private static void mainTab(TabsActivity tabs, int position) {
        // Selects by position on the first CustomSprayTabLayout in the window; a missing layout
        // throws NullPointerException.
        find(tabs.getWindow().getDecorView(), CustomSprayTabLayout.class, v -> true).getTabAt(position).select();
    }

    private static OptionInSettingsView settingsRow(TabsActivity tabs, int id) {
        // Matches the settings row by view id; it returns null when no such row is in the current
        // view tree.
        return find(tabs.getWindow().getDecorView(), OptionInSettingsView.class, v -> v.getId() == id);
    }

    private static void waitForTexts(Activity activity, String... expected) {
        // containsAll ignores order and duplicates, so the texts may appear anywhere on screen.
        waitFor("the texts " + String.join(", ", expected), () -> visibleTexts(activity).containsAll(Arrays.asList(expected)));
    }

    private static List<String> texts(View root) {
        // Unlike the texts helper in the location service test, this keeps empty texts and
        // includes TextView subclasses such as buttons.
        List<String> texts = new ArrayList<>();
        for (TextView view : findAll(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first match in depth-first order, or null; callers that tap the result right
     * away rely on a match existing.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> condition) {
        for (T view : findAll(root, type)) {
            if (condition.test(view)) {
                return view;
            }
        }
        return null;
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is added before its children, so a root of the requested type always comes
        // first.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static JSONObject userOnServer(String id) {
        try {
            // Failures are rethrown unchecked so the helper can be called inside wait lambdas.
            return new JSONObject(server("GET", "/users/" + id, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONArray related(String userId, String key) throws Exception {
        // The $relatedTo query returns the _User objects in the named relation of the given user;
        // the where JSON is URL-encoded for the query string.
        String where = "{\"$relatedTo\":{\"object\":" + pointer("_User", userId) + ",\"key\":\"" + key + "\"}}";
        return new JSONObject(server("GET", "/users?where=" + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
    }

    private static List<String> ids(JSONArray objects) throws Exception {
        List<String> ids = new ArrayList<>();
        // Ids keep the order of the server's results.
        for (int i = 0; i < objects.length(); i++) {
            ids.add(objects.getJSONObject(i).getString("objectId"));
        }
        return ids;
    }

    /** Server ids of the users that the local database holds as followed by the user. */
    private static List<String> followedLocally(String userServerId) {
        UserDao userDao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserDao.class);
        List<String> ids = new ArrayList<>();
        // loadFollowed gets the local user row and 200, and the first list it emits is read.
        for (User user : userDao.loadFollowed(userDao.findByServerId(userServerId).toBlocking().first(), 200).toBlocking().first()) {
            ids.add(user.getServerId());
        }
        return ids;
    }

    private static RoomApi roomApi() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(RoomApi.class);
    }

    private static User localUser(String serverId) {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserDao.class)
                .findByServerId(serverId).toBlocking().first();
    }

    /** Server ids of the users that the local database holds as blocked by the user. */
    private static List<String> blockedLocally(String userServerId) {
        UserDao userDao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserDao.class);
        List<String> ids = new ArrayList<>();
        for (User user : userDao.loadBlockedUsers(localUser(userServerId)).toBlocking().first()) {
            ids.add(user.getServerId());
        }
        return ids;
    }

    private static List<String> senders(Observable<? extends List<? extends Room>> rooms) {
        List<String> ids = new ArrayList<>();
        for (Room room : rooms.toBlocking().first()) {
            // One entry per room, the sender's server id, in the order of the emitted list.
            ids.add(room.getSender().getServerId());
        }
        return ids;
    }

    private static String otherUser(String phone, String name) throws Exception {
        // A plain server user with a fixed password and a display name; only its objectId is
        // returned.
        return new JSONObject(server("POST", "/users", "{\"username\":\"" + phone + "\",\"password\":\"secret\","
                + "\"displayName\":\"" + name + "\"}")).getString("objectId");
    }

    /** A private chat as the app starts it: a Room of type 2 of the two users, and its first message. */
    private static void privateChat(String senderId, String text, String otherId) throws Exception {
        // Instant.now() prints ISO-8601 in UTC, the form used in the iso field of the Date type;
        // the room and its message share this date.
        String date = "{\"__type\":\"Date\",\"iso\":\"" + Instant.now() + "\"}";
        // peopleInRange lists both users, and numberOfPeopleInRange is set to 2 to match.
        String room = new JSONObject(server("POST", "/classes/Room", "{\"roomType\":2,\"sender\":" + pointer("_User", senderId)
                + ",\"creator\":" + pointer("_User", senderId) + ",\"sendDate\":" + date + ",\"peopleInRange\":["
                + pointer("_User", otherId) + "," + pointer("_User", senderId) + "],\"numberOfPeopleInRange\":2}")).getString("objectId");
        // The message points at the new room through a Room pointer.
        server("POST", "/classes/Message", "{\"room\":" + pointer("Room", room) + ",\"sender\":" + pointer("_User", senderId)
                + ",\"text\":\"" + text + "\",\"mediaType\":0,\"sendDate\":" + date + "}");
    }

    /** A spray as the app sends it: a Room of type 0 to the people in range, and its first message. */
    private static void spray(String senderId, String text, String... peopleInRange) throws Exception {
        String date = "{\"__type\":\"Date\",\"iso\":\"" + Instant.now() + "\"}";
        List<String> people = new ArrayList<>();
        for (String id : peopleInRange) {
            people.add(pointer("_User", id));
        }
        String room = new JSONObject(server("POST", "/classes/Room", "{\"roomType\":0,\"sender\":" + pointer("_User", senderId)
                + ",\"creator\":" + pointer("_User", senderId) + ",\"sendDate\":" + date + ",\"peopleInRange\":["
                + String.join(",", people) + "],\"numberOfPeopleInRange\":" + people.size() + "}")).getString("objectId");
        // isSprayMessage is set to true on this first message, which privateChat's message does
        // not carry.
        server("POST", "/classes/Message", "{\"room\":" + pointer("Room", room) + ",\"sender\":" + pointer("_User", senderId)
                + ",\"text\":\"" + text + "\",\"mediaType\":0,\"isSprayMessage\":true,\"sendDate\":" + date + "}");
    }
}
