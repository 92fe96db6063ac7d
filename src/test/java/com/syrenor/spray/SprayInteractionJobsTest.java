package com.syrenor.spray;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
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
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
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
        waitFor("the picture chooser", () -> shadowOf(comment).peekNextStartedActivityForResult() != null);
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
        assertTrue(menu(comment).findItem(R.id.menu_item_like) != null);
        clickMenuItem(R.id.menu_item_like);

        waitFor("the like on the server", () -> object("Room", room).optInt("numberOfPeopleJoined") == 1);
        assertEquals(ann.getObjectId(), object("Room", room).getJSONArray("peopleJoined").getJSONObject(0).getString("objectId"));
        waitFor("the like message", () -> messages(room, ann.getObjectId()).length() == 1);
        assertEquals(4, messages(room, ann.getObjectId()).getJSONObject(0).getInt("mediaType"));
        waitFor("the like stored", () -> interaction(comment, room).isLiked());
        assertTrue(menu(comment).findItem(R.id.menu_item_like) == null);
    }

    @Test
    public void deleteReceivedSprayFromTheSprayBox() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob");
        String room = spray(bob, "Coffee anyone?", Instant.now(), ann.getObjectId());

        TabsActivity tabs = startAtTabs();
        View row = sprayRow(tabs, "Coffee anyone?");
        waitFor("the spray seen", () -> interaction(tabs, room) != null);
        row.findViewById(R.id.delete_button).performClick();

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
        UserFragment profile = fragment(tabs, UserFragment.class);
        CommentActivity comment = openFrom(tabs, (RecyclerView) profile.getView().findViewById(R.id.recycler_view), "My own spray");
        menu(comment);
        clickMenuItem(R.id.menu_item_report_profile);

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
        menu(comment);
        clickMenuItem(R.id.menu_item_share);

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
        topBar.getLeftButton().performClick();
        clickMenuItem(R.id.menu_user_profile_report);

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
        RecyclerView people = (RecyclerView) comment.findViewById(R.id.friends_list_recycler);
        waitFor("the people who joined", () -> people != null && visibleTexts(comment).contains("Bob"));
        assertEquals(1, people.getAdapter().getItemCount());

        people.getChildAt(0).findViewById(R.id.list_view_item_user_joined_go_private_button).performClick();
        waitFor("the chat screen", () -> shadowOf(comment).peekNextStartedActivity() != null);
        Intent chat = shadowOf(comment).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        JSONArray chats = list("Room", "{\"roomType\":2}");
        assertEquals(1, chats.length());
        assertEquals(2, chats.getJSONObject(0).getJSONArray("peopleInRange").length());
        String chatId = chats.getJSONObject(0).getString("objectId");
        assertEquals(chatId, RoboGuice.getInjector(comment).getInstance(ChatDao.class)
                .find(chat.getLongExtra("roomId", 0)).toBlocking().first().getServerId());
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

    private static View sprayHeader(CommentActivity comment) {
        return ((RecyclerView) comment.findViewById(R.id.messagesRecyclerView)).getChildAt(0);
    }

    private static android.view.Menu menu(CommentActivity comment) {
        CustomTopBarView topBar = (CustomTopBarView) comment.findViewById(R.id.topBar);
        topBar.getLeftButton().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup.getMenu();
    }

    private static void clickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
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

    /** A spray as ParseRoomApi.createSpray saves it: the room (created at the given time), then its message. */
    private static String spray(String sender, String text, Instant createdAt, String... recipients) throws Exception {
        StringBuilder people = new StringBuilder(pointer("_User", sender));
        int count = 1;
        for (String recipient : recipients) {
            if (!recipient.equals(sender)) {
                people.append(',').append(pointer("_User", recipient));
                count++;
            }
        }
        String room = new JSONObject(maintenance("/classes/Room", "{\"roomType\":0,\"sender\":" + pointer("_User", sender)
                + ",\"creator\":" + pointer("_User", sender) + ",\"sendDate\":" + date(createdAt)
                + ",\"createdAt\":" + date(createdAt) + ",\"peopleInRange\":[" + people + "],\"numberOfPeopleInRange\":" + count
                + ",\"rangeInMetersNew\":0,\"rangeIsMax\":true,"
                + "\"isHiddenInProfile\":false,\"numberOfPeopleJoined\":0}")).getString("objectId");
        message(room, sender, text, 0, true);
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

    /** A create with the maintenance key, the one key the server lets set createdAt (as for imported data). */
    private static String maintenance(String path, String body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(SERVER + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "spray");
        connection.setRequestProperty("X-Parse-Maintenance-Key", "spray-maintenance");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }
}
