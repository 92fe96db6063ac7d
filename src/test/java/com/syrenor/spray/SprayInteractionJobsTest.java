/*
 * Robolectric tests of what a user can do with a received or own spray, run against a server
 * reached through its REST API and against the app's local database. Each test seeds the server
 * with a room and its spray message, starts the app at its tabs and drives the screens by clicks.
 * It then waits, through waitFor, until the server, the DAOs or the visible views show the
 * expected result. Activities a test shows go into the static SHOWN list, so the @After method can
 * take them off the event bus. Screen helpers find list rows by their text with a depth-first view
 * search, and read popup menus from the newest window.
 */
package com.syrenor.spray;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.MessageSync;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.MessageDao;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.daos.SprayInteractionDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.comment.CommentActivity;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayBoxFragment;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.UserAccountActivity;
import com.syrenor.spray.ui.modules.user.UserFragment;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on a spray, each from the tabs: open and comment, like, dismiss, expiry, hide, share, report
 * its author, who joined. Bob's spray to Ann is stored as ParseRoomApi.createSpray stores one.
 */
public class SprayInteractionJobsTest extends SprayTestCase {

    /**
     * Activities shown by the running test. The list is static so the static screen helpers can
     * add to it, and it is emptied after every test so nothing carries over.
     */
    private static final List<Activity> SHOWN = new ArrayList<>();
    /**
     * The user logged in on the device; sprays are sent to this user.
     */
    private UserParse ann;
    /**
     * Only Bob's server objectId is kept, since Bob acts solely through the REST API.
     */
    private String bob;

    /**
     * Runs before every test, so each test starts with Ann logged in and a new Bob on the server.
     */
    @Before
    public void annAndBob() throws Exception {
        // The device plays the app's send sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.syrenor.spray/" + R.raw.note2_4),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ann = loggedInUser("5550001", "Ann");
        // Bob is made directly on the server, not through the app, so he never logs in on the
        // device.
        bob = new JSONObject(server("POST", "/users", """
                {"username":"5550002","password":"x","displayName":"Bob"}""")).getString("objectId");
    }

    /** The screens of a test leave the app's one event bus, as they would on leaving the foreground. */
    @After
    public void leaveScreens() {
        // Each shown activity is unregistered from the bus and the list is then emptied, so later
        // tests start with no leftover subscribers.
        SHOWN.forEach(EventBusProvider.getInstance()::unregister);
        SHOWN.clear();
    }

    @Test
    public void openSprayReadItsCommentsAndCommentWithTextAndPicture() throws Exception {
        // Bob's spray is sent just now (age 0), and Bob then adds an ordinary comment that the
        // screen must load.
        String room = spray(bob, "Coffee anyone?", 0);
        message(room, bob, "At the corner cafe", false);
        CommentActivity comment = openSpray(startAtTabs());
        waitFor("the comment", () -> visibleTexts(comment).contains("At the corner cafe"));

        // The bottom bar's children are used by position: 0 is the picture button, 1 the text
        // field and 2 the send button.
        ViewGroup bar = (ViewGroup) ((ViewGroup) comment.findViewById(R.id.conversationMessageBottomView)).getChildAt(0);
        ((EditText) bar.getChildAt(1)).setText("On my way");
        bar.getChildAt(2).performClick();
        // Only messages whose sender is Ann are counted, so one message means the text comment
        // reached the server.
        waitFor("my comment on the server", () -> annsMessages(room).length() == 1);
        assertEquals("On my way", annsMessages(room).getJSONObject(0).getString("text"));
        waitFor("my comment shown", () -> visibleTexts(comment).contains("On my way"));
        // stored reads back at most 50 of the spray's messages from the local database.
        waitFor("my comment stored", () -> stored(comment, room).stream().anyMatch(m -> "On my way".equals(m.getText())));

        // Storage permissions are granted before the picture button is tapped, so the app goes on
        // to the picture chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bar.getChildAt(0).performClick();
        // started only peeks, so the chooser intent stays queued for
        // getNextStartedActivityForResult below.
        waitFor("the picture chooser", () -> started(comment) != null && Intent.ACTION_CHOOSER.equals(started(comment).getAction()));
        // A camera app writes the picture where it was asked to, and returns no data.
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getPathToTemporaryFile(comment))) {
            // A 40 by 30 pixel ARGB bitmap is saved as JPEG at quality 90 into the temporary file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result goes back for the same intent the app started for result, with RESULT_OK and
        // null data, so the app must read the picture from its temporary file.
        shadowOf(comment).receiveResult(shadowOf(comment).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // list orders by createdAt, so index 1 is the picture sent after the text comment.
        waitFor("my picture on the server", () -> annsMessages(room).length() == 2);
        JSONObject picture = annsMessages(room).getJSONObject(1);
        // mediaType 1 marks the picture message; the server copy also carries the full file and
        // its thumbnail.
        assertTrue(picture.getInt("mediaType") == 1 && picture.has("file") && picture.has("fileThumbnail"));
        waitFor("my picture stored", () -> stored(comment, room).stream().anyMatch(m -> m.getMediaType() == 1));
    }

    @Test
    public void commentRightAfterAnotherOneLeavesBothWithTheirSendersInTheSprayBox() throws Exception {
        String room = spray(bob, "Board games tonight?", 0);
        TabsActivity tabs = startAtTabs();
        SHOWN.add(tabs);
        // Waiting for the row means the spray box has loaded the spray before Bob's comment
        // arrives.
        row(fragment(tabs, SprayBoxFragment.class), "Board games tonight?");

        // Bob comments just before Ann does: the spray's two newest comments are new here. Ann's
        // goes out as the comment screen sends it.
        message(room, bob, "Who has dice?", false);
        // The local Spray for the server room, used as the message's room and by saveMessage.
        Spray spray = spray(tabs, room);
        Message mine = new Message();
        mine.setText("Count me in");
        // The sender is the user the CurrentUser service holds, which is Ann on this device.
        mine.setSender(dao(tabs, CurrentUser.class).get().toBlocking().first());
        mine.setRoom((Room) spray.toServerRelationObject());
        // Each outgoing comment gets a fresh local identifier.
        mine.setLocalIdentifier(UUID.randomUUID().toString());
        dao(tabs, MessageSync.class).saveMessage(mine, spray);
        // The test passes only when both comments are shown at the same time.
        waitFor("both newest comments under the spray in the box",
                () -> visibleTexts(tabs).containsAll(List.of("Count me in", "Who has dice?")));
    }

    @Test
    public void shareAndLikeSpray() throws Exception {
        String room = spray(bob, "Coffee anyone?", 0);
        CommentActivity comment = openSpray(startAtTabs());
        menu(options(comment), "Share");
        // getNextStartedActivity takes the share intent off the queue of started activities.
        Intent share = shadowOf(comment).getNextStartedActivity();
        assertTrue(Intent.ACTION_SEND.equals(share.getAction()) && "text/plain".equals(share.getType()));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the spray's text and a blank line, and contains the room's
        // server id.
        assertTrue(text, text.startsWith("Coffee anyone?\n\n") && text.contains(room));

        // menu returns the titles read before the tap, so Like must be offered.
        assertTrue(menu(options(comment), "Like").contains("Like"));
        // The like raises the room's numberOfPeopleJoined from 0 to 1 and adds Ann to
        // peopleJoined.
        waitFor("the like on the server", () -> get("/classes/Room/" + room).optInt("numberOfPeopleJoined") == 1);
        assertTrue(get("/classes/Room/" + room).getJSONArray("peopleJoined").toString().contains(ann.getObjectId()));
        waitFor("the like message", () -> annsMessages(room).length() == 1);
        // The like also goes out as a message from Ann, with mediaType 4.
        assertEquals(4, annsMessages(room).getJSONObject(0).getInt("mediaType"));
        waitFor("the like stored", () -> interaction(comment, room).isLiked());
        // Opened again with no choice, the menu no longer lists Like.
        assertFalse(menu(options(comment), null).contains("Like"));
    }

    @Test
    public void dismissReceivedSprayInTheSprayBox() throws Exception {
        String room = spray(bob, "Coffee anyone?", 0);
        TabsActivity tabs = startAtTabs();
        SHOWN.add(tabs);
        // The delete button is searched only inside the row of this spray.
        View delete = row(fragment(tabs, SprayBoxFragment.class), "Coffee anyone?").findViewById(R.id.delete_button);
        waitFor("the countdown and its buttons", delete::isShown);
        delete.performClick();

        waitFor("the spray gone from the box", () -> !visibleTexts(tabs).contains("Coffee anyone?"));
        // A dismissal puts Ann into the room's peopleInRangeDeleted relation.
        waitFor("the dismissal on the server", () -> related(room, "peopleInRangeDeleted").contains(ann.getObjectId()));
        assertTrue(interaction(tabs, room).isDeleted());
    }

    @Test
    public void countdownRemovesSprayWhenItsTimeIsUp() throws Exception {
        // 86,400,000 ms is one day, so the spray is sent 23 h 59 min 40 s ago; the counter is then
        // expected to read 00:00: and the spray to leave the box by itself.
        String room = spray(bob, "Last call", 86400000L - 20000);
        TabsActivity tabs = startAtTabs();
        SHOWN.add(tabs);
        TextView counter = (TextView) row(fragment(tabs, SprayBoxFragment.class), "Last call").findViewById(R.id.counter_label);
        waitFor("the last seconds counted down", () -> counter.isShown() && counter.getText().toString().startsWith("00:00:"));

        waitFor("the spray gone from the box", () -> !visibleTexts(tabs).contains("Last call"));
        // Expiry puts Ann into peopleInRangeAutodeleted, not into peopleInRangeDeleted as a
        // dismissal does.
        waitFor("the expiry on the server", () -> related(room, "peopleInRangeAutodeleted").contains(ann.getObjectId()));
        // Locally the interaction is marked deleted, just as for a dismissal.
        assertTrue(interaction(tabs, room).isDeleted());
    }

    @Test
    public void hideMySprayFromMyProfile() throws Exception {
        // Ann's own spray: she is its sender and the only person in range.
        String room = spray(ann.getObjectId(), "My own spray", 0);
        TabsActivity tabs = startAtTabs();
        SHOWN.add(tabs);
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(1).select();
        CommentActivity comment = open(tabs, row(fragment(tabs, UserFragment.class), "My own spray"));
        menu(options(comment), "Hide from profile");

        // Hiding closes the comment screen; the server flag and the local flag are checked after
        // that.
        waitFor("the screen to close", comment::isFinishing);
        assertTrue(get("/classes/Room/" + room).getBoolean("isHiddenInProfile"));
        assertTrue(dao(tabs, SprayDao.class).findByServerId(room).toBlocking().first().isHiddenInProfile());
    }

    @Test
    public void reportTheSprayAuthorFromTheirProfile() throws Exception {
        spray(bob, "Coffee anyone?", 0);
        CommentActivity comment = openSpray(startAtTabs());
        // Tapping the author's avatar in the spray's header opens that user's profile.
        sprayHeader(comment).findViewById(R.id.spray_avatar).performClick();
        UserAccountActivity profile = follow(comment, UserAccountActivity.class);
        SHOWN.add(profile);
        // As on the comment screen, the options sit behind the top bar's left button.
        View options = ((CustomTopBarView) profile.findViewById(R.id.topBar)).getLeftButton();
        waitFor("the profile's options", options::isShown);
        menu(options, "Report");

        // Exactly one UserReport must reach the server, with Ann as the reporting user and Bob as
        // the reported one.
        waitFor("the report on the server", () -> list("UserReport", "{}").length() == 1);
        JSONObject report = list("UserReport", "{}").getJSONObject(0);
        assertEquals(ann.getObjectId(), report.getJSONObject("user").getString("objectId"));
        assertEquals(bob, report.getJSONObject("reportedUser").getString("objectId"));
        // getLatestDialog is null until a dialog has been shown, hence the null check.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(profile.getString(R.string.user_was_reported),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void seeWhoJoinedAndStartAPrivateChat() throws Exception {
        String room = spray(bob, "Coffee anyone?", 0);
        message(room, bob, "At the corner cafe", false);
        CommentActivity comment = openSpray(startAtTabs());
        waitFor("the comment", () -> visibleTexts(comment).contains("At the corner cafe"));
        // The header's joined-people view opens the list of users who joined the spray.
        sprayHeader(comment).findViewById(R.id.comment_spray_people_joined).performClick();
        waitFor("the people who joined", () -> comment.findViewById(R.id.friends_list_recycler) != null
                && visibleTexts(comment).contains("Bob"));
        RecyclerView people = (RecyclerView) comment.findViewById(R.id.friends_list_recycler);
        assertEquals(1, people.getAdapter().getItemCount());

        people.getChildAt(0).findViewById(R.id.list_view_item_user_joined_go_private_button).performClick();
        // Waits for an intent that names a component, as the chat screen's explicit intent does.
        waitFor("the chat screen", () -> started(comment) != null && started(comment).getComponent() != null);
        Intent chat = shadowOf(comment).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The intent carries the local chat id as the long extra roomId; the ChatDao row gives its
        // server id.
        String chatId = dao(comment, ChatDao.class).find(chat.getLongExtra("roomId", 0)).toBlocking().first().getServerId();
        JSONObject chatRoom = get("/classes/Room/" + chatId);
        // A private chat is a room of type 2, against 0 for the spray rooms created here, and it
        // holds exactly two people in range.
        assertEquals(2, chatRoom.getInt("roomType"));
        assertEquals(2, chatRoom.getJSONArray("peopleInRange").length());
        assertTrue(chatRoom.getJSONArray("peopleInRange").toString().contains(bob));
    }

    // --- the app's screens, driven as a user does

    private static CommentActivity openSpray(TabsActivity tabs) {
        // Always opens the spray with the text "Coffee anyone?", so only tests that create that
        // spray can use it.
        return open(tabs, row(fragment(tabs, SprayBoxFragment.class), "Coffee anyone?"));
    }

    private static CommentActivity open(TabsActivity tabs, View row) {
        row.performClick();
        CommentActivity comment = follow(tabs, CommentActivity.class);
        // Both screens go to SHOWN so that the @After step takes them off the event bus.
        SHOWN.addAll(List.of(tabs, comment));
        // The header is the messages list's first child, which exists only once the list is laid
        // out.
        waitFor("the spray's screen", () -> sprayHeader(comment) != null);
        return comment;
    }

    private static View fragment(TabsActivity tabs, Class<?> type) {
        // A one-slot array lets the lambda hand the found view back out.
        View[] view = new View[1];
        // A view is recorded only for a fragment of the asked type whose view already exists, so
        // the wait also covers a fragment that is added but not yet created.
        waitFor(type.getSimpleName(), () -> tabs.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && (view[0] = f.getView()) != null));
        return view[0];
    }

    /** The list row that shows the text. */
    private static View row(View root, String text) {
        View[] row = new View[1];
        // A row is any view whose parent is a RecyclerView and which holds a TextView with exactly
        // the text; contentEquals compares the shown CharSequence with the String.
        waitFor("a row with " + text, () -> (row[0] = find(root, v -> v.getParent() instanceof RecyclerView
                && find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null)) != null);
        return row[0];
    }

    /**
     * A depth-first search that returns the first matching descendant in child order, else the
     * view itself if it matches, else null.
     */
    private static View find(View view, Predicate<View> match) {
        // The loop stops at once when the view itself matches, so a matching view is returned
        // before its children are searched; a plain View has no children and skips the loop.
        for (int i = 0; !match.test(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        // Reached when no child held a match; match is tested once more here.
        return match.test(view) ? view : null;
    }

    private static View sprayHeader(CommentActivity comment) {
        // getChildAt returns null while the list has no children, and open waits on exactly that.
        return ((RecyclerView) comment.findViewById(R.id.messagesRecyclerView)).getChildAt(0);
    }

    private static View options(CommentActivity comment) {
        return ((CustomTopBarView) comment.findViewById(R.id.topBar)).getLeftButton();
    }

    /** Taps the button and then the choice (if any) in the popup menu it opens, in a window of its own; its titles. */
    private static List<String> menu(View button, String choice) {
        button.performClick();
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The newest window added to the window manager is taken as the popup, and its ListView
        // holds the items.
        ListView list = (ListView) find(windows.getViews().get(windows.getViews().size() - 1), v -> v instanceof ListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, and the titles keep list order.
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        if (choice != null) {
            // The click goes to the position of the chosen title.
            list.performItemClick(null, titles.indexOf(choice), 0);
        }
        return titles;
    }

    private static Intent started(Activity activity) {
        // peek leaves the intent queued, so a later getNextStartedActivity still returns it.
        return shadowOf(activity).peekNextStartedActivity();
    }

    // --- the local database, through the app's DAOs

    private static <T> T dao(Activity activity, Class<T> type) {
        // Objects come from the activity's RoboGuice injector, so the test reads through the same
        // DAOs the screens use.
        return RoboGuice.getInjector(activity).getInstance(type);
    }

    private static Spray spray(Activity activity, String room) {
        // toBlocking().first() waits for the first emission and fails if the stream ends empty.
        return dao(activity, SprayDao.class).findByServerId(room).toBlocking().first();
    }

    private static SprayInteraction interaction(Activity activity, String room) {
        // The interaction is looked up by the local spray and the current user.
        return dao(activity, SprayInteractionDao.class).findBySprayAndUser(spray(activity, room),
                dao(activity, CurrentUser.class).get().toBlocking().first()).toBlocking().first();
    }

    /** The spray's messages stored here. */
    private static List<Message> stored(Activity activity, String room) {
        return dao(activity, MessageDao.class).forRoom(spray(activity, room), 50).toBlocking().first();
    }

    // --- the server, through its REST API

    /** A spray from the sender to Ann, stored as ParseRoomApi.createSpray stores it (room, then message), sent ageMs ago. */
    private String spray(String sender, String text, long ageMs) throws Exception {
        Instant sent = Instant.now().minusMillis(ageMs);
        // own decides who is in range: Bob's spray gets peopleInRange [Bob, Ann] and a count of 2,
        // while Ann's own gets only Ann and a count of 1.
        boolean own = sender.equals(ann.getObjectId());
        String room = new JSONObject(server("POST", "/classes/Room", """
                {"roomType":0,"sender":%s,"creator":%s,"sendDate":%s,"peopleInRange":[%s],"numberOfPeopleInRange":%d,
                "rangeInMetersNew":0,"rangeIsMax":true,"isHiddenInProfile":false,"numberOfPeopleJoined":0}"""
                .formatted(user(sender), user(sender), date(sent), user(sender) + (own ? "" : "," + user(ann.getObjectId())),
                        own ? 1 : 2))).getString("objectId");
        // The room goes up first and its spray message after it, marked with isSprayMessage true.
        message(room, sender, text, true);
        // The time the server made the room, as for a spray sent that long ago, is set in its database.
        Process process = psql("room=" + room, "at=" + sent);
        // psql's :'name' form inserts the variables as quoted literals, so the room id and the
        // time are not pasted into the SQL text.
        process.getOutputStream().write("update \"Room\" set \"createdAt\" = :'at' where \"objectId\" = :'room';".getBytes());
        // Closing standard input ends the script, so psql runs it and exits.
        process.getOutputStream().close();
        // Exit code 0 means the update ran.
        assertEquals(0, process.waitFor());
        return room;
    }

    private static void message(String room, String sender, String text, boolean sprayMessage) throws Exception {
        // Each message gets mediaType 0, the current time as sendDate and a random local
        // identifier.
        server("POST", "/classes/Message", """
                {"room":{"__type":"Pointer","className":"Room","objectId":"%s"},"sender":%s,"text":"%s","mediaType":0,
                "isSprayMessage":%s,"sendDate":%s,"localIdentifier":"%s"}"""
                .formatted(room, user(sender), text, sprayMessage, date(Instant.now()), java.util.UUID.randomUUID()));
    }

    private JSONArray annsMessages(String room) {
        // Only Ann's messages in this room, ordered by createdAt through list.
        return list("Message", """
                {"room":{"__type":"Pointer","className":"Room","objectId":"%s"},"sender":%s}""".formatted(room, user(ann.getObjectId())));
    }

    private static String related(String room, String key) {
        // $relatedTo lists the users in the given relation of the room; the array is returned as a
        // string so callers can check it with contains.
        return list("_User", """
                {"$relatedTo":{"object":{"__type":"Pointer","className":"Room","objectId":"%s"},"key":"%s"}}""".formatted(room, key))
                .toString();
    }

    private static JSONArray list(String className, String where) {
        // The where JSON is URL-encoded; optJSONArray gives null if the reply has no results.
        return get("/classes/" + className + "?order=createdAt&where=" + URLEncoder.encode(where, StandardCharsets.UTF_8))
                .optJSONArray("results");
    }

    private static JSONObject get(String path) {
        // Checked exceptions are wrapped so that get can be called inside waitFor lambdas.
        try {
            return new JSONObject(server("GET", path, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String user(String id) {
        // A Parse pointer to a _User, used as sender, as creator and in peopleInRange.
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}";
    }

    private static String date(Instant instant) {
        // A Parse Date object, with Instant.toString giving ISO-8601 in UTC.
        return "{\"__type\":\"Date\",\"iso\":\"" + instant + "\"}";
    }
}
