package com.syrenor.spray;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.MessageDao;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.daos.SprayInteractionDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.comment.CommentActivity;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayBoxFragment;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.UserAccountActivity;
import com.syrenor.spray.ui.modules.user.UserFragment;
import com.syrenor.spray.ui.widget.messagebar.ConversationMessageBottomView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on a received spray (open, comment, like, delete, expiry, hide, share, report, joined people),
 * each started from the main tabs with a spray the other user sent, as ParseRoomApi.createSpray writes it.
 */
public class SprayInteractionJobsTest extends SprayTestCase {

    private static final long DAY = 86400000L;

    /** The device plays the app's send sound. */
    @Before
    public void soundPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.note2_4), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void openSprayReadItsCommentsAndCommentWithTextAndPicture() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        String room = spray(bob, "Coffee anyone?", Instant.now(), ann.getObjectId());
        message(room, bob, "At the corner cafe", 0);

        CommentActivity comment = openSpray(startAtTabs(), "Coffee anyone?");
        waitFor("the comment", () -> visibleTexts(comment).contains("At the corner cafe"));

        ViewGroup bar = (ViewGroup) ((ViewGroup) comment.findViewById(R.id.conversationMessageBottomView)).getChildAt(0);
        ((EditText) bar.getChildAt(1)).setText("On my way");
        bar.getChildAt(2).performClick();
        waitFor("my comment on the server", () -> messages(room, ann.getObjectId()).length() == 1);
        JSONObject sent = messages(room, ann.getObjectId()).getJSONObject(0);
        assertEquals("On my way", sent.getString("text"));
        waitFor("my comment stored", () -> storedMessages(comment, room).stream().anyMatch(m -> "On my way".equals(m.getText())));
        waitFor("my comment shown", () -> visibleTexts(comment).contains("On my way"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bar.getChildAt(0).performClick();
        waitFor("the picture chooser", () -> started(comment) != null && Intent.ACTION_CHOOSER.equals(started(comment).getAction()));
        Intent chooser = shadowOf(comment).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getPathToTemporaryFile(comment))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(comment).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor("my picture on the server", () -> messages(room, ann.getObjectId()).length() == 2);
        JSONObject picture = messages(room, ann.getObjectId()).getJSONObject(1);
        assertEquals(1, picture.getInt("mediaType"));
        assertTrue(picture.has("file") && picture.has("fileThumbnail"));
        waitFor("my picture stored", () -> storedMessages(comment, room).stream().anyMatch(m -> m.getMediaType() == 1));
    }

    @Test
    public void likeSpray() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        String room = spray(bob, "Coffee anyone?", Instant.now(), ann.getObjectId());

        CommentActivity comment = openSpray(startAtTabs(), "Coffee anyone?");
        assertTrue(openMenu(options(comment)).contains("Like"));
        clickMenuItem("Like");

        waitFor("the like on the server", () -> object("Room", room).optInt("numberOfPeopleJoined") == 1);
        assertEquals(ann.getObjectId(), object("Room", room).getJSONArray("peopleJoined").getJSONObject(0).getString("objectId"));
        waitFor("the like message", () -> messages(room, ann.getObjectId()).length() == 1);
        assertEquals(4, messages(room, ann.getObjectId()).getJSONObject(0).getInt("mediaType"));
        waitFor("the like stored", () -> interaction(comment, room).isLiked());
        assertFalse(openMenu(options(comment)).contains("Like"));
    }

    @Test
    public void deleteReceivedSprayFromTheSprayBox() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        String room = spray(bob, "Coffee anyone?", Instant.now(), ann.getObjectId());

        TabsActivity tabs = startAtTabs();
        View delete = sprayRow(tabs, "Coffee anyone?").findViewById(R.id.delete_button);
        waitFor("the spray's countdown and buttons", delete::isShown);
        delete.performClick();

        waitFor("the spray gone from the box", () -> !visibleTexts(tabs).contains("Coffee anyone?"));
        waitFor("the dismissal on the server", () -> related(room, "peopleInRangeDeleted").contains(ann.getObjectId()));
        assertTrue(interaction(tabs, room).isDeleted());
    }

    @Test
    public void countdownRemovesSprayWhenItsTimeIsUp() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        String room = spray(bob, "Last call", Instant.now().minusMillis(DAY - 15000), ann.getObjectId());

        TabsActivity tabs = startAtTabs();
        TextView counter = (TextView) sprayRow(tabs, "Last call").findViewById(R.id.counter_label);
        waitFor("the countdown", counter::isShown);
        waitFor("the countdown", () -> counter.isShown() && counter.getText().toString().startsWith("00:00:"));

        waitFor("the spray gone from the box", () -> !visibleTexts(tabs).contains("Last call"));
        waitFor("the expiry on the server", () -> related(room, "peopleInRangeAutodeleted").contains(ann.getObjectId()));
        assertTrue(interaction(tabs, room).isDeleted());
    }

    @Test
    public void hideMySprayFromMyProfile() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String room = spray(ann.getObjectId(), "My own spray", Instant.now(), ann.getObjectId());

        TabsActivity tabs = startAtTabs();
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(1).select();
        UserFragment profile = fragment(tabs, UserFragment.class);
        CommentActivity comment = openFrom(tabs, (RecyclerView) profile.getView().findViewById(R.id.recycler_view), "My own spray");
        openMenu(options(comment));
        clickMenuItem("Hide from profile");

        waitFor("the screen to close", comment::isFinishing);
        assertTrue(object("Room", room).getBoolean("isHiddenInProfile"));
        Spray stored = RoboGuice.getInjector(tabs).getInstance(SprayDao.class).load(sprayId(tabs, room)).toBlocking().first();
        assertTrue(stored.isHiddenInProfile());
    }

    @Test
    public void shareSprayThroughTheShareSheet() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String room = spray(otherUser("5550002", "Bob"), "Coffee anyone?", Instant.now(), ann.getObjectId());

        CommentActivity comment = openSpray(startAtTabs(), "Coffee anyone?");
        openMenu(options(comment));
        clickMenuItem("Share");

        Intent share = shadowOf(comment).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Coffee anyone?\n\n") && text.contains(room));
    }

    @Test
    public void reportTheSprayAuthor() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        spray(bob, "Coffee anyone?", Instant.now(), ann.getObjectId());

        CommentActivity comment = openSpray(startAtTabs(), "Coffee anyone?");
        sprayHeader(comment).findViewById(R.id.spray_avatar).performClick();
        UserAccountActivity profile = follow(comment, UserAccountActivity.class);
        CustomTopBarView topBar = (CustomTopBarView) profile.findViewById(R.id.topBar);
        waitFor("the profile's options", () -> topBar.isShown() && topBar.getLeftButton().isShown());
        openMenu(topBar.getLeftButton());
        clickMenuItem("Report");

        waitFor("the report on the server", () -> list("UserReport", "{}").length() == 1);
        JSONObject report = list("UserReport", "{}").getJSONObject(0);
        assertEquals(ann.getObjectId(), report.getJSONObject("user").getString("objectId"));
        assertEquals(bob, report.getJSONObject("reportedUser").getString("objectId"));
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.user_was_reported),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void seeWhoJoinedAndStartAPrivateChat() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        String room = spray(bob, "Coffee anyone?", Instant.now(), ann.getObjectId());
        message(room, bob, "At the corner cafe", 0);

        CommentActivity comment = openSpray(startAtTabs(), "Coffee anyone?");
        waitFor("the comment", () -> visibleTexts(comment).contains("At the corner cafe"));
        View joined = sprayHeader(comment).findViewById(R.id.comment_spray_people_joined);
        joined.performClick();
        waitFor("the people who joined", () -> comment.findViewById(R.id.friends_list_recycler) != null
                && visibleTexts(comment).contains("Bob"));
        RecyclerView people = (RecyclerView) comment.findViewById(R.id.friends_list_recycler);
        assertEquals(1, people.getAdapter().getItemCount());

        people.getChildAt(0).findViewById(R.id.list_view_item_user_joined_go_private_button).performClick();
        waitFor("the chat screen", () -> started(comment) != null && started(comment).getComponent() != null);
        Intent chat = shadowOf(comment).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        String chatId = RoboGuice.getInjector(comment).getInstance(ChatDao.class)
                .find(chat.getLongExtra("roomId", 0)).toBlocking().first().getServerId();
        JSONObject chatRoom = object("Room", chatId);
        assertEquals(2, chatRoom.getInt("roomType"));
        JSONArray members = chatRoom.getJSONArray("peopleInRange");
        assertEquals(2, members.length());
        assertTrue(members.toString().contains(bob) && members.toString().contains(ann.getObjectId()));
    }

    // --- the app's screens, driven as a user does

    private CommentActivity openSpray(TabsActivity tabs, String text) {
        SprayBoxFragment box = fragment(tabs, SprayBoxFragment.class);
        return openFrom(tabs, (RecyclerView) box.getView().findViewById(R.id.roomsRecyclerView), text);
    }

    private CommentActivity openFrom(TabsActivity tabs, RecyclerView list, String text) {
        rowWith(list, text).performClick();
        CommentActivity comment = follow(tabs, CommentActivity.class);
        waitFor("the spray's screen", () -> visibleTexts(comment).contains(text));
        return comment;
    }

    private View sprayRow(TabsActivity tabs, String text) {
        SprayBoxFragment box = fragment(tabs, SprayBoxFragment.class);
        return rowWith((RecyclerView) box.getView().findViewById(R.id.roomsRecyclerView), text);
    }

    private static View rowWith(RecyclerView list, String text) {
        View[] row = new View[1];
        waitFor("a row with " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    private static View sprayHeader(CommentActivity comment) {
        return ((RecyclerView) comment.findViewById(R.id.messagesRecyclerView)).getChildAt(0);
    }

    private static View options(CommentActivity comment) {
        return ((CustomTopBarView) comment.findViewById(R.id.topBar)).getLeftButton();
    }

    /** Taps the button and gives the titles of the popup menu it opens. */
    private static List<String> openMenu(View button) {
        button.performClick();
        ListView list = popupList();
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void clickMenuItem(String title) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    /** The list of the popup menu shown last, in its own window. */
    private static ListView popupList() {
        ListView[] list = new ListView[1];
        waitFor("a popup menu", () -> {
            ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
            for (View window : windows.getViews()) {
                ListView found = listIn(window);
                list[0] = found != null ? found : list[0];
            }
            return list[0] != null;
        });
        return list[0];
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Fragment> T fragment(TabsActivity tabs, Class<T> type) {
        Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    private static List<String> texts(View view) {
        List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    // --- the local database, through the app's DAOs

    private static long sprayId(Activity activity, String serverId) {
        return RoboGuice.getInjector(activity).getInstance(SprayDao.class).findByServerId(serverId).toBlocking().first().getId();
    }

    private static SprayInteraction interaction(Activity activity, String serverId) {
        Spray spray = new Spray();
        spray.setId(sprayId(activity, serverId));
        User user = RoboGuice.getInjector(activity).getInstance(com.syrenor.spray.business.sync.CurrentUser.class)
                .get().toBlocking().first();
        return RoboGuice.getInjector(activity).getInstance(SprayInteractionDao.class)
                .findBySprayAndUser(spray, user).toBlocking().first();
    }

    private static List<Message> storedMessages(Activity activity, String serverId) {
        Spray spray = new Spray();
        spray.setId(sprayId(activity, serverId));
        return RoboGuice.getInjector(activity).getInstance(MessageDao.class).forRoom(spray, 50).toBlocking().first();
    }

    // --- the server, through its REST API

    private static String otherUser(String phone, String name) throws Exception {
        return new JSONObject(server("POST", "/users", "{\"username\":\"" + phone
                + "\",\"password\":\"x\",\"displayName\":\"" + name + "\"}")).getString("objectId");
    }

    /** A spray as ParseRoomApi.createSpray saves it: the room, then its message; sent at the given time. */
    private static String spray(String sender, String text, Instant sent, String... recipients) throws Exception {
        StringBuilder people = new StringBuilder(pointer("_User", sender));
        int count = 1;
        for (String recipient : recipients) {
            if (!recipient.equals(sender)) {
                people.append(',').append(pointer("_User", recipient));
                count++;
            }
        }
        String room = new JSONObject(server("POST", "/classes/Room", "{\"roomType\":0,\"sender\":" + pointer("_User", sender)
                + ",\"creator\":" + pointer("_User", sender) + ",\"sendDate\":" + date(sent)
                + ",\"peopleInRange\":[" + people + "],\"numberOfPeopleInRange\":" + count
                + ",\"rangeInMetersNew\":0,\"rangeIsMax\":true,"
                + "\"isHiddenInProfile\":false,\"numberOfPeopleJoined\":0}")).getString("objectId");
        message(room, sender, text, 0, true);
        createdAt(room, sent);
        return room;
    }

    private static void message(String room, String sender, String text, int mediaType) throws Exception {
        message(room, sender, text, mediaType, false);
    }

    private static void message(String room, String sender, String text, int mediaType, boolean sprayMessage) throws Exception {
        server("POST", "/classes/Message", "{\"room\":" + pointer("Room", room) + ",\"sender\":" + pointer("_User", sender)
                + ",\"text\":\"" + text + "\",\"mediaType\":" + mediaType + ",\"isSprayMessage\":" + sprayMessage
                + ",\"sendDate\":" + date(Instant.now()) + ",\"localIdentifier\":\"" + java.util.UUID.randomUUID() + "\"}");
    }

    private static JSONArray messages(String room, String sender) {
        return list("Message", "{\"room\":" + pointer("Room", room) + ",\"sender\":" + pointer("_User", sender) + "}");
    }

    private static JSONArray list(String className, String where) {
        try {
            return new JSONObject(server("GET", "/classes/" + className + "?order=createdAt&where="
                    + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject object(String className, String id) {
        try {
            return new JSONObject(server("GET", "/classes/" + className + "/" + id, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String related(String room, String key) {
        return list("_User", "{\"$relatedTo\":{\"object\":" + pointer("Room", room) + ",\"key\":\"" + key + "\"}}").toString();
    }

    private static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    private static String date(Instant instant) {
        return "{\"__type\":\"Date\",\"iso\":\"" + instant + "\"}";
    }

    /** Sets when the room was made, in the server's database, as for a spray sent that long ago. */
    private static void createdAt(String room, Instant when) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("psql", "-X", "-q", "-h", "127.0.0.1", "-U", "spray", "-d",
                System.getenv().getOrDefault("SPRAY_DB", "spray"), "-v", "ON_ERROR_STOP=1", "-v", "room=" + room, "-v", "at=" + when);
        builder.environment().put("PGPASSWORD", "spray");
        Process psql = builder.redirectErrorStream(true).start();
        try (OutputStream in = psql.getOutputStream()) {
            in.write("update \"Room\" set \"createdAt\" = :'at' where \"objectId\" = :'room';\n".getBytes("UTF-8"));
        }
        assertEquals(0, psql.waitFor());
    }
}
