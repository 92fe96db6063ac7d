/*
 * Runs whole chat features through real screens. Each test seeds users, rooms and messages on the
 * backend with REST calls, starts the splash and tabs under Robolectric, drives taps and typed
 * text, and then checks both the server's records and the app's local DAOs. Screens are chained by
 * hand: open() takes the intent the current screen started, pauses that screen and builds the
 * next, and back() destroys the top screen and resumes the one below. Finders walk only visible
 * views, and conditions are awaited with waitFor because loading runs off the main thread. The
 * server helpers build Parse REST JSON by joining strings, with the pointer helper of
 * SprayTestCase.
 */
package com.syrenor.spray;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.realm.dao.RoomReadIndicatorDao;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.MessageDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.chat.ChatActivity;
import com.syrenor.spray.ui.modules.friends.FriendsFragment;
import com.syrenor.spray.ui.modules.friends.SelectableUser;
import com.syrenor.spray.ui.modules.group.GroupActivity;
import com.syrenor.spray.ui.modules.maintabs.rooms.InboxFragment;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.UserAccountActivity;
import com.syrenor.spray.ui.widget.CustomSearchView;
import com.syrenor.spray.ui.widget.ShapeMaskedImageView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat, inbox, contacts and group jobs, each started from the main tabs against the local server
 * with three (for the group, four) users.
 */
public class ChatJobsTest extends SprayTestCase {

    @Test
    public void inboxListsChatsNewestFirstAndOpenedChatIsMarkedRead() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob", false);
        String cat = otherUser("5550003", "Cat", false);
        // Type 2 rooms are two-member private chats. Cat's message is posted after Bob's, so Cat's
        // chat is the newer one.
        String withBob = room(2, null, bob, ann.getObjectId());
        message(withBob, bob, "Hi from Bob");
        message(room(2, null, cat, ann.getObjectId()), cat, "Hi from Cat");

        ActivityController<TabsActivity> tabs = tabs();
        // Tab index 3 holds the inbox.
        RecyclerView inbox = list(tabs.get(), 3, InboxFragment.class, R.id.roomsRecyclerView);
        waitFor("both chats named in the inbox", () -> texts(row(inbox, "Hi from Bob")).contains("Bob")
                && texts(row(inbox, "Hi from Cat")).contains("Cat"));
        // A smaller adapter position sits higher in the list, so Cat's newer chat must come above
        // Bob's.
        assertTrue(inbox.getChildAdapterPosition(row(inbox, "Hi from Cat"))
                < inbox.getChildAdapterPosition(row(inbox, "Hi from Bob")));
        // Before Bob's chat is opened its row shows the enabled indicator, which marks it unread.
        assertEquals(R.drawable.read_indicator_enabled, marker(row(inbox, "Hi from Bob")));

        // The user opens Bob's chat, reads it, comes back and taps the row's unread marker, which
        // is where the app marks a chat read.
        row(inbox, "Hi from Bob").performClick();
        ActivityController<ChatActivity> chat = open(tabs, ChatActivity.class);
        waitFor("Bob's chat", () -> visibleTexts(chat.get()).containsAll(of("Bob", "Hi from Bob")));
        back(chat, tabs);
        row(inbox, "Hi from Bob").findViewById(R.id.central_container).performClick();

        // Only the tapped chat changes; Cat's unopened chat keeps the unread marker.
        assertEquals(R.drawable.read_indicator_disabled, marker(row(inbox, "Hi from Bob")));
        assertEquals(R.drawable.read_indicator_enabled, marker(row(inbox, "Hi from Cat")));
        // The local read mark is keyed by the chat's local id as text and must name the chat's
        // last message.
        Chat bobChat = inject(ChatDao.class).findByServerId(withBob).toBlocking().first();
        assertEquals(String.valueOf(bobChat.getLastMessage().getId()), inject(RoomReadIndicatorDao.class)
                .getRoomIndicatorForRoom(String.valueOf(bobChat.getId())).getMessageId());
    }

    @Test
    public void textAndPictureSentInAChatReachTheOtherUsersInbox() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob", false);
        otherUser("5550003", "Cat", false);
        String withBob = room(2, null, bob, ann.getObjectId());
        message(withBob, bob, "Hi Ann");

        // Opens the chat through the inbox row whose last message is "Hi Ann".
        ActivityController<ChatActivity> chat = openChat(tabs(), "Hi Ann");

        // The phone can play the app's sending sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + chat.get().getPackageName()
                + "/" + R.raw.note2_4), new ShadowMediaPlayer.MediaInfo(100, 0));
        ViewGroup bar = (ViewGroup) chat.get().findViewById(R.id.conversationMessageBottomView);
        // The bar's image buttons, found in view order: the first opens the picture chooser and
        // the last sends the typed text.
        List<View> buttons = views(bar, ImageButton.class);
        ((EditText) views(bar, EditText.class).get(0)).setText("Hello Bob");
        buttons.get(buttons.size() - 1).performClick();
        // Checked on the server first and then on screen, as the two are updated separately.
        waitFor("the text on the server", () -> messages(withBob).toString().contains("Hello Bob"));
        waitFor("the sent text on screen", () -> visibleTexts(chat.get()).contains("Hello Bob"));

        // The camera app the user picks writes its photo to the file the app named, and returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        buttons.get(0).performClick();
        // The chooser is captured here and later answered with RESULT_OK and no data, so the app
        // must read the photo from the file written below.
        Intent chooser = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        // A small solid blue image is enough; its pixels are not checked, only that a picture
        // message is made.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getPathToTemporaryFile(chat.get()))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        // mediaType 1 marks a picture, while text messages carry 0. messages() sorts newest first,
        // so index 0 is the latest.
        waitFor("the picture on the server", () -> messages(withBob).optJSONObject(0).optInt("mediaType") == 1);

        JSONObject picture = messages(withBob).getJSONObject(0);
        assertEquals(ann.getObjectId(), picture.getJSONObject("sender").getString("objectId"));
        assertNotNull(picture.getJSONObject("file").getString("url"));
        String pictureId = picture.getString("objectId");
        // Exactly one masked image view in the message list means the picture shows once.
        waitFor("the picture on screen", () -> views(chat.get().findViewById(R.id.messagesRecyclerView),
                ShapeMaskedImageView.class).size() == 1);
        waitFor("the picture stored here", () -> stored(pictureId) != null);
        assertEquals(1, stored(pictureId).getMediaType());
        // Reads Bob's side through the app's own RoomApi, using a User that carries only his
        // server id.
        User bobUser = new User();
        bobUser.setServerId(bob);
        Chat bobsChat = inject(RoomApi.class).chatsForUser(bobUser, 0, 10).toBlocking().first().get(0);
        // Bob's chat must end with the picture just sent, so the text sent before it is no longer
        // the last message.
        assertEquals(picture.getString("objectId"), bobsChat.getLastMessage().getServerId());
    }

    @Test
    public void privateChatStartedFromAProfileIsFoundAgain() throws Exception {
        // Ann gets a location, so the contacts tab can rank others by distance from her.
        UserParse ann = locatedUser();
        String bob = otherUser("5550002", "Bob", true);
        otherUser("5550003", "Cat", false);
        follow(ann, bob);

        ActivityController<TabsActivity> tabs = tabs();
        // Tab index 4 holds the contacts list.
        RecyclerView contacts = list(tabs.get(), 4, FriendsFragment.class, R.id.recycler_view);
        waitFor("Bob among the nearest", () -> row(contacts, "Bob") != null);
        row(contacts, "Bob").findViewById(R.id.item_avatar_view).performClick();
        ActivityController<UserAccountActivity> profile = open(tabs, UserAccountActivity.class);
        // The button can exist before its listener is set, so both are awaited before the tap.
        waitFor("Bob's profile", () -> profile.get().findViewById(R.id.sendMessageButton) != null
                && profile.get().findViewById(R.id.sendMessageButton).hasOnClickListeners());
        View sendMessage = profile.get().findViewById(R.id.sendMessageButton);

        // Opens the chat from the same profile twice; the single room checked below shows that the
        // second open reuses the first room.
        for (int start = 0; start < 2; start++) {
            sendMessage.performClick();
            ActivityController<ChatActivity> chat = open(profile, ChatActivity.class);
            waitFor("the chat with Bob", () -> visibleTexts(chat.get()).contains("Bob"));
            back(chat, profile);
        }
        JSONArray rooms = rooms();
        assertEquals(1, rooms.length());
        assertEquals(2, rooms.getJSONObject(0).getInt("roomType"));
        // The member count matches the two members, Ann and Bob.
        assertEquals(2, rooms.getJSONObject(0).getInt("numberOfPeopleInRange"));
        assertEquals(of("Ann", "Bob"), chatUsers(rooms.getJSONObject(0).getString("objectId")));
        // The room must also be stored locally, under its server id.
        assertNotNull(inject(ChatDao.class).findByServerId(rooms.getJSONObject(0).getString("objectId")).toBlocking().first());
    }

    @Test
    public void contactsTabListsFollowedAndNearestUsersSearchesAndOpensAChat() throws Exception {
        UserParse ann = locatedUser();
        String bob = otherUser("5550002", "Bob", true);
        String cat = otherUser("5550003", "Cat", false);
        follow(ann, bob, cat);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        ActivityController<TabsActivity> tabs = tabs();
        RecyclerView contacts = list(tabs.get(), 4, FriendsFragment.class, R.id.recycler_view);
        waitFor("Bob among the nearest", () -> row(contacts, "Bob") != null);
        // Cat has no location, so she isn't among the nearest users even though Ann follows her.
        assertNull(row(contacts, "Cat"));

        // This filter switches the list to the users Ann follows, which brings Cat in.
        tabs.get().findViewById(R.id.my_stamps_filter_locked).performClick();
        waitFor("the users Ann follows", () -> row(contacts, "Bob") != null && row(contacts, "Cat") != null);
        ((CustomSearchView) tabs.get().findViewById(R.id.search_view)).getSearchEditText().setText("ca");
        // The search "ca" keeps Cat and drops Bob.
        waitFor("the search to leave Cat", () -> row(contacts, "Bob") == null && row(contacts, "Cat") != null);

        row(contacts, "Cat").performClick();
        ActivityController<ChatActivity> chat = open(tabs, ChatActivity.class);
        waitFor("the chat with Cat", () -> visibleTexts(chat.get()).contains("Cat"));
        // Tapping a contact creates exactly one room on the server, with Ann and Cat as its
        // members.
        JSONArray rooms = rooms();
        assertEquals(1, rooms.length());
        assertEquals(of("Ann", "Cat"), chatUsers(rooms.getJSONObject(0).getString("objectId")));
        assertNotNull(inject(ChatDao.class).findByServerId(rooms.getJSONObject(0).getString("objectId")).toBlocking().first());
    }

    @Test
    public void contactsTabPagesThroughEveryFollowedUserBesideTheDeviceContacts() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        // 22 followed users, more than the 20 the first wait expects, so reaching them all needs a
        // second page.
        String[] followed = new String[22];
        List<String> names = new ArrayList<>();
        for (int i = 0; i < followed.length; i++) {
            names.add("Friend " + (10 + i));
            // For i from 0 to 21 this gives phones 5550110 to 5550131 and names Friend 10 to
            // Friend 31.
            followed[i] = otherUser("55501" + (10 + i), names.get(i), false);
        }
        follow(ann, followed);
        // The rows list is static, so it is cleared of entries other tests left and given one
        // device contact, and the list then holds both kinds of row.
        InviteJobsTest.Contacts.rows.clear();
        InviteJobsTest.Contacts.add("1", "Zed", "555 0909");
        // Registers the provider under the contacts authority, so the app's contacts queries reach
        // it.
        Robolectric.setupContentProvider(InviteJobsTest.Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        ActivityController<TabsActivity> tabs = tabs();
        RecyclerView contacts = list(tabs.get(), 4, FriendsFragment.class, R.id.recycler_view);
        tabs.get().findViewById(R.id.my_stamps_filter_locked).performClick();
        // listed() with type 1 counts only followed users and skips the device contact.
        waitFor("a page of followed users", () -> listed(contacts, 1).size() >= 20);
        // Scrolling to the end of the list asks for the next page.
        contacts.scrollToPosition(contacts.getAdapter().getItemCount() - 1);
        // listed() reads the adapter's items rather than the laid-out rows, so users scrolled off
        // screen still count.
        waitFor("every followed user", () -> listed(contacts, 1).containsAll(names));
    }

    @Test
    public void deletedPrivateChatAndLeftGroupLeaveTheInbox() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob", false);
        String cat = otherUser("5550003", "Cat", false);
        // Type 1 is a group named Hikers; Bob is listed first, so he is its creator and sender.
        String group = room(1, "Hikers", bob, cat, ann.getObjectId());
        message(group, bob, "Welcome all");
        String withBob = room(2, null, bob, ann.getObjectId());
        message(withBob, bob, "Are you there?");
        // Bob's chat gets two messages, so the count of two stored later shows that the server's
        // full answer arrived.
        message(withBob, bob, "Hi from Bob");

        // The chat each option closes sends its event a second later, so the private chat goes
        // first: its event is one that the next chat screen leaves to the tabs.
        ActivityController<TabsActivity> tabs = tabs();
        RecyclerView inbox = list(tabs.get(), 3, InboxFragment.class, R.id.roomsRecyclerView);
        waitFor("Bob's chat in the inbox", () -> texts(row(inbox, "Hi from Bob")).contains("Bob"));
        // Ann's local user record, which loadChats needs to list her chats.
        User me = inject(UserDao.class).findByServerId(ann.getObjectId()).toBlocking().first();
        // The chat shows its message stored here at once; the server's answer with all its
        // messages comes only once the chat is deleted, as on a slow network.
        Process slowAnswer = lockMessages();
        // The lock is released in finally, so a failed wait can't leave the table locked for later
        // tests.
        try {
            leave(tabs, row(inbox, "Hi from Bob"), "Bob", "Hi from Bob", R.id.menu_item_delete_chat);
            // Queries the rooms whose peopleInRangeDeleted holds Ann's pointer; the deleted chat
            // must be among them.
            waitFor("Bob's chat deleted for Ann", () -> rest("GET", "/classes/Room?where={\"peopleInRangeDeleted\":"
                    + pointer("_User", ann.getObjectId()) + "}", null).toString().contains(withBob));
            waitFor("Bob's chat off Ann's chats here", () -> inject(ChatDao.class).loadChats(me, 0, 10).toBlocking()
                    .first().stream().noneMatch(c -> withBob.equals(c.getServerId())));
        } finally {
            // Closing psql's input ends its session, which drops the transaction and its lock and
            // lets the held read go on.
            slowAnswer.getOutputStream().close();
            slowAnswer.waitFor();
        }
        // Two stored messages show that the held answer was stored after the unlock.
        waitFor("the chat's messages stored", () -> inject(MessageDao.class).forRoom(inject(ChatDao.class)
                .findByServerId(withBob).toBlocking().first(), 10).toBlocking().first().size() == 2);

        // Waits for the group's row to show its name again before the group is opened.
        waitFor("the group in the inbox", () -> texts(row(inbox, "Welcome all")).contains("Hikers"));
        leave(tabs, row(inbox, "Welcome all"), "Hikers", "Welcome all", R.id.menu_item_leave_chat);
        // Three members become two once Ann leaves the group.
        waitFor("Ann out of the group", () -> room(group).optInt("numberOfPeopleInRange") == 2);
        // The names come back sorted, so the order the server lists members in doesn't matter.
        assertEquals(of("Bob", "Cat"), names(room(group).getJSONArray("peopleInRange")));

        // Both chats must still be missing locally after the held answer is stored.
        waitFor("the group off Ann's chats here", () -> inject(ChatDao.class).loadChats(me, 0, 10).toBlocking()
                .first().stream().noneMatch(c -> group.equals(c.getServerId())));
        waitFor("Bob's chat off Ann's chats here", () -> inject(ChatDao.class).loadChats(me, 0, 10).toBlocking()
                .first().stream().noneMatch(c -> withBob.equals(c.getServerId())));
        // Both rows must leave the inbox on screen too, not just the local store.
        waitFor("both off the inbox", () -> row(inbox, "Welcome all") == null && row(inbox, "Hi from Bob") == null);
    }

    @Test
    public void groupChatIsCreatedThenRenamedAndGrownFromTheChat() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob", false);
        String cat = otherUser("5550003", "Cat", false);
        String dan = otherUser("5550004", "Dan", false);
        follow(ann, bob, cat, dan);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        ActivityController<TabsActivity> tabs = tabs();
        list(tabs.get(), 4, FriendsFragment.class, R.id.recycler_view);
        // This top button on the contacts tab starts the group creation screen.
        tabs.get().findViewById(R.id.friend_top_btn).performClick();
        ActivityController<GroupActivity> create = open(tabs, GroupActivity.class);
        ((EditText) create.get().findViewById(R.id.group_name_edit_text)).setText("Hikers");
        // The top bar's right button goes on from the name to the member picker.
        topBar(create.get(), R.id.widget_top_bar).getRightButton().performClick();
        // pick() also taps save, which starts the new group's chat.
        pick(create, of("Bob", "Cat"));
        ActivityController<ChatActivity> chat = open(create, ChatActivity.class);
        waitFor("the new group chat", () -> visibleTexts(chat.get()).contains("Hikers"));
        // rooms() leaves out the welcome chat, so index 0 is the new group.
        JSONObject created = rooms().getJSONObject(0);
        assertEquals(1, created.getInt("roomType"));
        assertEquals(of("Ann", "Bob", "Cat"), chatUsers(created.getString("objectId")));

        ActivityController<GroupActivity> manage = renameGroup(chat, "Hill walkers");
        manage.get().findViewById(R.id.go_to_manage_group_users).performClick();
        // Adds Dan; pick() saves the group, which then finishes the screen.
        pick(manage, of("Dan"));
        waitFor("the group saved", manage.get()::isFinishing);

        String groupId = created.getString("objectId");
        JSONObject group = room(groupId);
        assertEquals("Hill walkers", group.getString("chatName"));
        // The count grows from three to four with Dan.
        assertEquals(4, group.getInt("numberOfPeopleInRange"));
        waitFor("the group stored here", () -> "Hill walkers".equals(
                inject(ChatDao.class).findByServerId(groupId).toBlocking().first().getChatName()));
        Chat stored = inject(ChatDao.class).findByServerId(groupId).toBlocking().first();
        // The local count of chat users must match the server's four.
        assertEquals(Long.valueOf(4), inject(ChatDao.class).numberOfChatUsers(stored).toBlocking().first());
    }

    @Test
    public void unnamedGroupChatGetsTheNameItsCreatorGives() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        String bob = otherUser("5550002", "Bob", false);
        String cat = otherUser("5550003", "Cat", false);
        // Ann is listed first, so room() makes her the group's sender and creator; the group has
        // no chatName.
        String group = room(1, null, ann.getObjectId(), bob, cat);
        message(group, bob, "Hi all");

        ActivityController<ChatActivity> chat = openChat(tabs(), "Hi all");
        ActivityController<GroupActivity> manage = renameGroup(chat, "Hikers");
        // Taps the same right button a second time after the rename; the screen must then finish.
        topBar(manage.get(), R.id.widget_top_bar).getRightButton().performClick();
        waitFor("the group saved", manage.get()::isFinishing);
        assertEquals("Hikers", room(group).optString("chatName"));
    }

    // ---- driving the app ----

    /** startAtTabs(), keeping the tabs' controller so that they pause while another screen shows. */
    private static ActivityController<TabsActivity> tabs() {
        // Setup runs the splash, which picks where to go and then finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to move on", splash::isFinishing);
        // The tabs are built from the intent the splash started, so they get whatever extras the
        // app passes.
        return Robolectric.buildActivity(TabsActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Opens the group's screen from its chat and types the group's new name there. */
    private static ActivityController<GroupActivity> renameGroup(ActivityController<ChatActivity> chat, String name) {
        // The manage-group option is picked from the chat's top-bar menu.
        choose(chat.get(), R.id.menu_item_manage_group);
        ActivityController<GroupActivity> manage = open(chat, GroupActivity.class);
        View rename = manage.get().findViewById(R.id.group_edit_text_view);
        // Both conditions show that the screen has loaded the group, so the rename isn't applied
        // to an empty form.
        waitFor("the group's members", () -> rename.getVisibility() == View.VISIBLE
                && manage.get().findViewById(R.id.go_to_manage_group_users).isEnabled());
        // Tapping the view opens the name field for editing.
        rename.performClick();
        ((EditText) manage.get().findViewById(R.id.group_name_edit_text)).setText(name);
        topBar(manage.get(), R.id.widget_top_bar).getRightButton().performClick();
        return manage;
    }

    /** Opens from the inbox the chat whose last message reads the given text. */
    private static ActivityController<ChatActivity> openChat(ActivityController<TabsActivity> tabs, String text) {
        RecyclerView inbox = list(tabs.get(), 3, InboxFragment.class, R.id.roomsRecyclerView);
        // Only laid-out rows are searched, so the chat's row must be on screen before it is
        // tapped.
        waitFor("the chat in the inbox", () -> row(inbox, text) != null);
        row(inbox, text).performClick();
        ActivityController<ChatActivity> chat = open(tabs, ChatActivity.class);
        waitFor("the chat", () -> visibleTexts(chat.get()).contains(text));
        return chat;
    }

    /**
     * The screen that the given one starts next, which then pauses as on a phone. The permission
     * dialogs the app opens on the way are left unanswered.
     */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        // Permission request intents are taken off the queue and ignored, so the wait goes on to
        // the screen actually started.
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(from.get()).peekNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                shadowOf(from.get()).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // Fails at once if the screen started is not the type expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The starter is only paused, as on a phone; a test that returns to it calls back(), which
        // resumes it.
        from.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void back(ActivityController<?> top, ActivityController<?> below) {
        // The top screen is paused, stopped and destroyed before the one below resumes, as when
        // the user presses back.
        top.pause().stop().destroy();
        below.resume();
    }

    /** Selects the tab and gives its list. */
    private static RecyclerView list(TabsActivity tabs, int tab, Class<? extends Fragment> page, int listId) {
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // The tab's fragment is found by class among those attached, and the list is looked up
        // inside that fragment's own view.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(listId);
            }
        }
        // No attached fragment of that class means the tab didn't show the page.
        throw new AssertionError(page.getSimpleName() + " is not shown");
    }

    /** The shown row holding the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only child views are searched, which are the rows laid out now, so a row scrolled away
        // gives null. A null list gives null too.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View text : views(view, TextView.class)) {
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /**
     * Invisible and gone views are skipped together with their subtrees, so hidden text never
     * matches.
     */
    private static List<View> views(View view, Class<? extends View> type) {
        List<View> found = new ArrayList<>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (type.isInstance(view)) {
                found.add(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The names the contacts list holds of the given type: 1 for users followed, 2 for the device's contacts. */
    private static List<String> listed(RecyclerView list, int type) {
        List<String> names = new ArrayList<>();
        // Items that are not SelectableUser are skipped, and the rest are filtered by type.
        for (Object item : ((RecyclingListAdapter) list.getAdapter()).getItems()) {
            if (item instanceof SelectableUser && ((SelectableUser) item).getType() == type) {
                names.add(((SelectableUser) item).getUser().getDisplayName());
            }
        }
        return names;
    }

    private static int marker(View row) {
        // Reads back, through Robolectric's shadow, the resource id the indicator's drawable was
        // made from, so it can be compared with a drawable constant.
        return shadowOf(((ImageView) row.findViewById(R.id.read_indicator)).getDrawable()).getCreatedFromResId();
    }

    private static CustomTopBarView topBar(Activity activity, int id) {
        return (CustomTopBarView) activity.findViewById(id);
    }

    /** Opens the chat from its inbox row and, once it shows the message, leaves it through the option given. */
    private static void leave(ActivityController<TabsActivity> tabs, View row, String title, String text, int option) {
        row.performClick();
        ActivityController<ChatActivity> chat = open(tabs, ChatActivity.class);
        waitFor("the chat", () -> visibleTexts(chat.get()).containsAll(of(title, text)));
        choose(chat.get(), option);
        // Leaving or deleting closes the chat, and only then is it torn down and the tabs resumed.
        waitFor("the chat to close", () -> chat.get().isFinishing());
        back(chat, tabs);
    }

    /** Opens the chat's options from its top bar and taps the item. */
    private static void choose(Activity chat, int item) {
        // The left top-bar button opens a popup, and Robolectric's shadow gives the latest one
        // shown.
        topBar(chat, R.id.topBar).getLeftButton().performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The option must be visible, so a chat that doesn't offer it fails here.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        menu.getMenu().performIdentifierAction(item, 0);
    }

    /** In the member picker the group screen opened, ticks the users, and saves the group. */
    private static void pick(ActivityController<GroupActivity> group, List<String> names) {
        // Every name must be listed before any is ticked, so no tap lands on a list still loading.
        waitFor("the users to pick", () -> names.stream().allMatch(name -> row(users(group), name) != null));
        names.forEach(name -> row(users(group), name).performClick());
        // The picker's own top bar confirms the choice. Its fragment then pops, leaving the back
        // stack at 0, and only then does the group screen's bar save.
        topBar(group.get(), R.id.friend_top_bar).getRightButton().performClick();
        waitFor("the picker to close", () -> group.get().getSupportFragmentManager().getBackStackEntryCount() == 0);
        topBar(group.get(), R.id.widget_top_bar).getRightButton().performClick();
    }

    private static RecyclerView users(ActivityController<GroupActivity> group) {
        return (RecyclerView) group.get().findViewById(R.id.recycler_view);
    }

    private static <T> T inject(Class<T> type) {
        // Gets the instance from the app's RoboGuice injector, so the test reads through the same
        // DAO and API classes the app uses.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    private static Message stored(String serverId) {
        return inject(MessageDao.class).findByServerId(serverId).toBlocking().first();
    }

    // ---- the server ----

    private static UserParse locatedUser() throws Exception {
        UserParse ann = loggedInUser("5550001", "Ann");
        // Ann sits at 40, -3. A near user at 40.001, -3.001 is 0.001 degrees away each way, about
        // 111 m north-south and 85 m east-west at this latitude, which combine to about 140 m.
        ann.put("lastLocationCoords", new ParseGeoPoint(40.0, -3.0));
        ann.save();
        return ann;
    }

    /** A user who signed up elsewhere; one near Ann was last seen about 140 m from her. */
    private static String otherUser(String phone, String name, boolean near) throws Exception {
        // Signs up through REST with the password "x". A near user gets a GeoPoint, and a far one
        // gets no location at all.
        return new JSONObject(server("POST", "/users", "{\"username\":\"" + phone + "\",\"password\":\"x\",\"displayName\":\""
                + name + "\"" + (near ? ",\"lastLocationCoords\":{\"__type\":\"GeoPoint\",\"latitude\":40.001,\"longitude\":-3.001}" : "")
                + "}")).getString("objectId");
    }

    private static void follow(UserParse user, String... followed) throws Exception {
        List<String> pointers = new ArrayList<>();
        for (String id : followed) {
            pointers.add(pointer("_User", id));
        }
        // AddRelation adds each pointer to the friends relation in one PUT; the list's toString
        // gives the JSON array, as "[p1, p2]".
        server("PUT", "/users/" + user.getObjectId(), "{\"friends\":{\"__op\":\"AddRelation\",\"objects\":" + pointers + "}}");
    }

    /** A chat made earlier by its first member, who also sent it. */
    private static String room(int type, String name, String... members) throws Exception {
        List<String> pointers = new ArrayList<>();
        for (String id : members) {
            pointers.add(pointer("_User", id));
        }
        // The member count is members.length, three for Bob, Cat and Ann, and chatName is left out
        // when the name is null. Names and ids are spliced in unescaped, so they must not contain
        // quotes.
        return new JSONObject(server("POST", "/classes/Room", "{\"roomType\":" + type + ",\"sender\":" + pointers.get(0)
                + ",\"creator\":" + pointers.get(0) + (name == null ? "" : ",\"chatName\":\"" + name + "\"")
                + ",\"peopleInRange\":" + pointers + ",\"numberOfPeopleInRange\":" + members.length + "}")).getString("objectId");
    }

    private static void message(String room, String sender, String text) throws Exception {
        // mediaType 0 with isSprayMessage false makes a plain chat text. The text is spliced in
        // unescaped, so it must not contain quotes.
        server("POST", "/classes/Message", "{\"room\":" + pointer("Room", room) + ",\"sender\":" + pointer("_User", sender)
                + ",\"text\":\"" + text + "\",\"mediaType\":0,\"isSprayMessage\":false}");
    }

    /** Holds the server's messages until the process's input ends: a read of them waits till then. */
    private static Process lockMessages() throws Exception {
        Process psql = psql();
        // Opens a transaction and locks the Message table in PostgreSQL's default, most exclusive
        // mode, which blocks reads too; the echo prints once the lock is held.
        psql.getOutputStream().write("begin;\nlock table \"Message\";\n\\echo locked\n".getBytes());
        psql.getOutputStream().flush();
        // Blocks until psql prints that line, so the lock is in place before the test goes on.
        new BufferedReader(new InputStreamReader(psql.getInputStream())).readLine();
        return psql;
    }

    private static JSONObject room(String id) {
        // include=peopleInRange expands the member pointers into user objects, so their
        // displayName can be read.
        return rest("GET", "/classes/Room/" + id + "?include=peopleInRange", null);
    }

    /** The chats on the server, without the welcome chat the app starts with its team. */
    private static JSONArray rooms() throws Exception {
        // The welcome chat's sender is the user with id SprayTeam0, so excluding that sender
        // leaves only the chats the tests make.
        return rest("GET", "/classes/Room?where={\"sender\":{\"$ne\":" + pointer("_User", "SprayTeam0") + "}}", null)
                .getJSONArray("results");
    }

    /** Newest first. */
    private static JSONArray messages(String room) {
        // Sorted by createdAt descending; optJSONArray gives null if the answer has no results.
        return rest("GET", "/classes/Message?order=-createdAt&where={\"room\":" + pointer("Room", room) + "}", null)
                .optJSONArray("results");
    }

    private static List<String> chatUsers(String room) throws Exception {
        return names(room(room).getJSONArray("peopleInRange"));
    }

    private static List<String> names(JSONArray users) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            names.add(users.getJSONObject(i).getString("displayName"));
        }
        // Sorted by natural order, so comparisons don't depend on the order the server returns.
        names.sort(null);
        return names;
    }

    /** server(), its answer read as JSON; for use in waitFor. */
    private static JSONObject rest(String method, String path, String body) {
        try {
            // Only braces and double quotes are encoded, which is enough for the where clauses
            // here: {"sender" becomes %7B%22sender%22. The body is sent unchanged.
            return new JSONObject(server(method, path.replace("{", "%7B").replace("}", "%7D").replace("\"", "%22"), body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> of(String... values) {
        // A fixed-size list view over the arguments, used for comparisons and containsAll checks.
        return java.util.Arrays.asList(values);
    }
}
