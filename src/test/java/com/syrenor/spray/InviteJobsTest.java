/*
 * Drives the invite screen end to end under Robolectric: each test logs a user in, opens the tabs
 * screen, selects the first tab, taps a settings row to reach the invite screen, then taps invite
 * buttons or the menu's invite-all item and waits for the rows to change. Results are checked in
 * two places: the numbers appended to the outbox file after the test began, and the contact ids
 * saved through ContactUserDao. Contacts come from the nested content provider, whose static rows
 * are reset before each test and registered under the contacts authority. Helpers walk view trees
 * to find rows, buttons and lists by their text.
 */
package com.syrenor.spray;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrenor.spray.realm.dao.ContactUserDao;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.ui.dialogs.MultiplePhoneNumbersDialog;
import com.syrenor.spray.ui.modules.invite.InviteActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting the device's contacts by SMS, from the invite row of the settings tab. The server's
 * stand-in keeps each SMS it would send in stubs/parse-server/sms-outbox.jsonl.
 */
public class InviteJobsTest extends SprayTestCase {
    /**
     * The outbox is only read here, never truncated, so it keeps growing across tests.
     */
    private static final File OUTBOX = new File("stubs/parse-server/sms-outbox.jsonl");
    /**
     * Byte length of the outbox when the test started; sentTo skips everything before this offset.
     * If the file is 300 bytes at start, only bytes 300 onward are parsed.
     */
    private long outboxStart;

    @Before
    public void deviceContacts() {
        // File.length gives 0 for a missing file, so a missing file means the whole file is read
        // later.
        outboxStart = OUTBOX.length();
        // rows is static and outlives each test, so without clearing it every contact would appear
        // again.
        Contacts.rows.clear();
        // Each entry is id, display name, then zero or more numbers; Carol's two numbers make the
        // app ask which to use, and Eve's number is the one the SMS service rejects.
        Contacts.add("1", "Bob", "555 0101");
        Contacts.add("2", "Carol", "555 0202", "555 0203");
        Contacts.add("3", "Dan", "555 0303");
        Contacts.add("4", "Eve", "12");
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void inviteOneContactAndOneOfAContactsNumbers() throws Exception {
        loggedInUser("5550001", "Ann");
        InviteActivity invite = openInvite(startAtTabs());
        // The list needs the contacts permission, which the user grants.
        ShadowActivity.PermissionsRequest request = shadowOf(invite).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // Granting on the application and then calling onRequestPermissionsResult by hand replays
        // what the system prompt would do.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        invite.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // inviteButton is null until Bob's row is bound, so this also waits for the contacts to
        // load.
        waitFor("the contacts", () -> inviteButton(invite, "Bob") != null);

        inviteButton(invite, "Bob").performClick();
        waitFor("Bob to be invited", () -> inviteButton(invite, "Bob").getText().equals("Invited"));
        // Spaces are gone and +1 is prepended in the outbox: 555 0101 arrives as +15550101.
        assertEquals("[+15550101]", sentTo().toString());
        // Only Bob, id 1, is saved as invited.
        assertEquals("1", savedContacts(invite));

        // Carol has two numbers: the user picks the second one.
        inviteButton(invite, "Carol").performClick();
        waitFor("the choice of numbers", () -> numberDialog(invite) != null);
        RecyclerView numbers = (RecyclerView) numberDialog(invite).getView().findViewById(R.id.recyclerView_phone_numbers);
        // Two children means both of Carol's numbers were bound before one is picked.
        waitFor("the numbers", () -> numbers.getChildCount() == 2);
        // Picking the second row is why +15550203, not +15550202, is expected next.
        rowWithText(numbers, "555 0203").performClick();
        waitFor("Carol to be invited", () -> inviteButton(invite, "Carol").getText().equals("Invited"));
        assertEquals("[+15550101, +15550203]", sentTo().toString());

        // The SMS service can't use Eve's number: the user is told so, and Eve stays uninvited.
        inviteButton(invite, "Eve").performClick();
        waitFor("the error", () -> visibleTexts(invite).contains(invite.getString(R.string.twilio_error_not_valid)));
        assertEquals("Invite", inviteButton(invite, "Eve").getText().toString());
        // This "12" is ids 1 and 2 joined, Bob and Carol, not Eve's number; Eve, id 4, was not
        // saved.
        assertEquals("12", savedContacts(invite));
    }

    @Test
    public void inviteAllContactsAtOnceAfterOneWasInvitedBefore() throws Exception {
        // Granted before the screen opens, so no permission result is replayed in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactUser bob = new ContactUser();
        bob.setId("1");
        // Saving Bob, id 1, beforehand makes his row show Invited on load and keeps him out of
        // invite-all.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ContactUserDao.class).saveContactUser(bob);
        loggedInUser("5550001", "Ann");
        InviteActivity invite = openInvite(startAtTabs());
        waitFor("the contacts", () -> inviteButton(invite, "Dan") != null);
        assertEquals("Invited", inviteButton(invite, "Bob").getText().toString());
        assertEquals("Invite", inviteButton(invite, "Carol").getText().toString());

        ((CustomTopBarView) invite.findViewById(R.id.top_bar)).getLeftButton().performClick();
        // The left button opens a popup; listIn searches its content view for the menu's ListView.
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        waitFor("the menu", () -> menu.getChildCount() > 0);
        assertEquals("Invite all", textsIn(menu.getChildAt(0)).get(0));
        // performItemClick at position 0 fires the list's item listener as a tap would.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // Invite-all asks for confirmation; the positive button accepts it.
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Both buttons are checked together since the invites finish in any order.
        waitFor("everyone to be invited", () -> inviteButton(invite, "Carol").getText().equals("Invited")
                && inviteButton(invite, "Dan").getText().equals("Invited"));
        // One message to the first number of each contact not invited before; Eve's number can't be
        // used, silently.
        waitFor("the messages", () -> sentTo().size() == 2);
        List<String> sent = sentTo();
        // Outbox order follows completion order, so it is sorted first: Carol's first number
        // +15550202 and Dan's +15550303, with Bob skipped.
        Collections.sort(sent);
        assertEquals(Arrays.asList("+15550202", "+15550303"), sent);
        // Ids 1, 2 and 3 joined: Bob from before, plus Carol and Dan; Eve, id 4, is absent.
        assertEquals("123", savedContacts(invite));
        assertEquals("Invite", inviteButton(invite, "Eve").getText().toString());
    }

    private static InviteActivity openInvite(TabsActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // The rows are added after the tab is selected, so the click waits for them.
        waitFor("the settings rows", () -> tabs.findViewById(R.id.settings_terms_of_user) != null);
        tabs.findViewById(R.id.settings_terms_of_user).performClick();
        return follow(tabs, InviteActivity.class);
    }

    /** The invite button on the contact's row, or null while the row isn't shown. */
    private static TextView inviteButton(InviteActivity invite, String name) {
        // findViewById can give null before the layout is set.
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.recycler);
        View row = list == null ? null : rowWithText(list, name);
        return row == null ? null : (TextView) row.findViewById(R.id.list_item_invite_person_button);
    }

    /**
     * Looks only at the direct children, the rows laid out now, and returns the first whose texts
     * contain an exact match, or null; scrolled-out rows are not found.
     */
    private static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textsIn(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Collects the text of the view and all descendants depth-first, parent first; for a view that
     * is not a ViewGroup the loop runs zero times.
     */
    private static List<String> textsIn(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(textsIn(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Returns the first ListView found depth-first, or null.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static MultiplePhoneNumbersDialog numberDialog(InviteActivity invite) {
        // Null until the dialog fragment is added, which the caller polls for.
        return (MultiplePhoneNumbersDialog) invite.getSupportFragmentManager().findFragmentByTag("");
    }

    /** The ids of the contacts saved as invited, in id order (invites finish in any order). */
    private static String savedContacts(InviteActivity invite) {
        List<String> ids = new ArrayList<>();
        for (ContactUser saved : RoboGuice.getInjector(invite).getInstance(ContactUserDao.class).getSavedContactUsers()) {
            ids.add(saved.getId());
        }
        // Sorting hides the DAO's order; joining without a separator works because every id here
        // is one character, so ids 2 and 1 give "12".
        Collections.sort(ids);
        return String.join("", ids);
    }

    /** The numbers the server's SMS stand-in sent to during this test, in order. */
    private List<String> sentTo() {
        List<String> numbers = new ArrayList<>();
        try {
            // The whole file is reread on each call because waitFor polls until the expected count
            // appears.
            byte[] all = Files.readAllBytes(OUTBOX.toPath());
            // One JSON object per line from outboxStart on; the blank piece after a trailing
            // newline is skipped, and each number is read from the "to" field.
            for (String line : new String(all, (int) outboxStart, all.length - (int) outboxStart, StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    numbers.add(new JSONObject(line).getString("to"));
                }
            }
        } catch (Exception e) {
            // I/O and JSON errors are rethrown unchecked so the test fails rather than seeing a
            // short list.
            throw new RuntimeException(e);
        }
        return numbers;
    }

    /** The device's contacts as the contacts provider serves them: contacts and their mobile numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees the rows the test added.
         */
        static final List<String[]> rows = new ArrayList<>();

        static void add(String... idNameNumbers) {
            rows.add(idNameNumbers);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            // The contact list URI gets one row per contact; any other URI gets the numbers of the
            // contact whose id is args[0]. Projection, selection and sort order are ignored.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] row : rows) {
                    // HAS_PHONE_NUMBER is "1" when the entry has anything past id and name; no
                    // photo is given.
                    cursor.addRow(new Object[]{row[0], row[1], null, row.length > 2 ? "1" : "0"});
                }
            } else {
                cursor = new MatrixCursor(new String[]{Phone.TYPE, Phone.NUMBER});
                for (String[] row : rows) {
                    // The id test in the loop condition skips other contacts, so args[0] "2"
                    // yields Carol's two numbers, each typed as mobile.
                    for (int i = 2; i < row.length && row[0].equals(args[0]); i++) {
                        cursor.addRow(new Object[]{Phone.TYPE_MOBILE, row[i]});
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        // The app only reads contacts.
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert gives no URI, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
