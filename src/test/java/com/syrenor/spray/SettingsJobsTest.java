/*
 * Exercises the settings tab of TabsActivity through the rows' click handlers. openSettingsTab
 * selects the tab and waits for the rows. Each test then taps a row and follows the intent it
 * starts, using tapRow or open, or reads the intent directly for browser and share actions. The
 * assertions tie each row id to the title or screen it actually shows, which is not always what
 * the id names. For example, settings_faq opens the blocked users screen. switches and
 * serverSwitches encode the four notification flags as a string of 1s and 0s, one from the Switch
 * widgets and one from the user's saved JSON, so a single compare covers all four.
 */
package com.syrenor.spray;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseUser;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.settings.SettingsActivity;
import com.syrenor.spray.ui.modules.settings.SettingsBlockedFragment;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab of the main tabs: each row, the notification switches, the terms and privacy
 * PDFs, sharing the app and the business page.
 */
public class SettingsJobsTest extends SprayTestCase {

    @Test
    public void eachSettingsRowOpensWhatItsKindMapsTo() throws Exception {
        loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        openSettingsTab(tabs);
        // The two titles the code names by number keep their values.
        assertEquals(tabs.getString(R.string.settings_invite_friends), title(tabs, R.id.settings_terms_of_user));
        assertEquals(tabs.getString(R.string.settings_share_app), title(tabs, R.id.settings_privacy_policy));
        // The row to the sponsored page, and the last row, which logs out, read what they do.
        assertEquals("Sponsored sprays", title(tabs, R.id.settings_community_guidlines));
        assertEquals("Log out", title(tabs, R.id.settings_recent_location));

        // The account row, the notification row and the PDF rows have their own tests; the
        // invite row is the start of InviteJobsTest.
        assertTrue(screen(tapRow(tabs, R.id.settings_faq, SettingsActivity.class)) instanceof SettingsBlockedFragment);

        tabs.findViewById(R.id.settings_community_guidlines).performClick();
        // getNextStartedActivity removes the intent it returns, so each started intent is read
        // only once.
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://company.example/sponsored.php", browser.getDataString());

        // The last row logs the user out and goes back to the login screen.
        tapRow(tabs, R.id.settings_recent_location, LoginActivity.class);
        // Logging out finishes the tabs and leaves Parse with no current user.
        assertTrue(tabs.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void notificationSwitchesAreSavedToTheUserAndReadBack() throws Exception {
        UserParse user = loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        openSettingsTab(tabs);
        tabs.findViewById(R.id.settings_account).performClick();
        ActivityController<SettingsActivity> settings = open(tabs);
        // A new user gets notifications and previews, without vibration or sound.
        assertEquals("1100", switches(settings.get()));

        settings.get().findViewById(R.id.settings_notifications_vibrate_switch).performClick();
        // Vibrate is turned on first, then main is turned off. Main off disables the dependent
        // switches but keeps them checked, which gives 0110.
        settings.get().findViewById(R.id.settings_notifications_main_switch).performClick();
        assertFalse(settings.get().findViewById(R.id.settings_notifications_sound_switch).isEnabled());
        // The full teardown comes before the wait, and the server is then polled until it reads
        // 0110.
        settings.pause().stop().destroy();
        waitFor("the switches on the server", () -> "0110".equals(serverSwitches(user)));

        tabs.findViewById(R.id.settings_account).performClick();
        settings = open(tabs);
        assertEquals("0110", switches(settings.get()));
        // Reopening the screen reads the flags back: with main off, vibrate stays checked but is
        // disabled.
        assertFalse(settings.get().findViewById(R.id.settings_notifications_vibrate_switch).isEnabled());

        // The default-settings row turns all four flags on, both on screen and on the server.
        settings.get().findViewById(R.id.settings_notificatins_default_settings).performClick();
        assertEquals("1111", switches(settings.get()));
        waitFor("the default settings on the server", () -> "1111".equals(serverSwitches(user)));
    }

    @Test
    public void termsAndPrivacyPolicyOpenTheirPdfs() throws Exception {
        loggedInUser("5550001", "Ann");
        TabsActivity tabs = startAtTabs();
        openSettingsTab(tabs);
        SettingsActivity terms = tapRow(tabs, R.id.settings_blocked_contacts, SettingsActivity.class);
        assertTrue(visibleTexts(terms).contains(tabs.getString(R.string.settings_terms)));
        // The PDF screen shows each file's name and its page count as one text.
        assertTrue(visibleTexts(terms).contains("terms.pdf\n1 pages"));
        SettingsActivity privacy = tapRow(tabs, R.id.settings_notifications, SettingsActivity.class);
        assertTrue(visibleTexts(privacy).contains(tabs.getString(R.string.settings_privacity)));
        assertTrue(visibleTexts(privacy).contains("privacy_policy.pdf\n1 pages"));
    }

    @Test
    public void officialProfileSharesTheAppAndOpensTheBusinessPage() throws Exception {
        UserParse user = loggedInUser("5550001", "Ann");
        // A verified user with profileType 1 gets the business rows. fetch pulls these fields into
        // the local user before the tabs are built.
        server("PUT", "/users/" + user.getObjectId(), "{\"isVerified\":true,\"profileType\":1}");
        user.fetch();
        TabsActivity tabs = startAtTabs();
        openSettingsTab(tabs);
        assertEquals("Business dashboard", title(tabs, R.id.settings_community_guidlines));

        // For this user the row with id settings_privacy_policy shares the app as plain text.
        tabs.findViewById(R.id.settings_privacy_policy).performClick();
        Intent share = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(tabs.getString(R.string.registered_user_share_app), share.getStringExtra(Intent.EXTRA_TEXT));

        tabs.findViewById(R.id.settings_community_guidlines).performClick();
        assertEquals("http://company.example/business_dashboard.php", shadowOf(tabs).getNextStartedActivity().getDataString());
    }

    private static void openSettingsTab(TabsActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(0).select();
        waitFor("the settings rows", () -> tabs.findViewById(R.id.settings_account) != null);
    }

    private static String title(Activity activity, int row) {
        // Each row contains its own title_text view, so the search starts from the row and not
        // from the activity.
        return ((TextView) activity.findViewById(row).findViewById(R.id.title_text)).getText().toString();
    }

    private static <T extends Activity> T tapRow(TabsActivity tabs, int row, Class<T> expected) {
        tabs.findViewById(row).performClick();
        return follow(tabs, expected);
    }

    private static Fragment screen(SettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_activity_fl);
    }

    private static ActivityController<SettingsActivity> open(Activity from) {
        // The next started intent must target SettingsActivity, and it is then used to build that
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Main, message preview, vibrate and sound switches as 1 (on) or 0 (off). */
    private static String switches(Activity settings) {
        StringBuilder result = new StringBuilder();
        for (int id : new int[]{R.id.settings_notifications_main_switch,
                R.id.settings_notifications_show_message_in_notifications_switch,
                R.id.settings_notifications_vibrate_switch, R.id.settings_notifications_sound_switch}) {
            // The order of the ids fixes the order of the digits in the result string.
            result.append(((Switch) settings.findViewById(id)).isChecked() ? 1 : 0);
        }
        return result.toString();
    }

    private static String serverSwitches(UserParse user) {
        try {
            JSONObject saved = new JSONObject(server("GET", "/users/" + user.getObjectId(), null));
            StringBuilder result = new StringBuilder();
            // The empty key reads the base settingsPushNotifications field for the main switch.
            // optBoolean counts a missing key as false, so it gives 0.
            for (String key : new String[]{"", "MessagePreview", "Vibrate", "Sound"}) {
                result.append(saved.optBoolean("settingsPushNotifications" + key) ? 1 : 0);
            }
            return result.toString();
        } catch (Exception e) {
            // Checked exceptions from the server call and from JSON parsing are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
