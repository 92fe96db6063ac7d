/*
 * Drives the login flow from the splash screen through the number screen and the code dialog to
 * the profile editor and the tabs, checking each outcome against the local server. The code sent
 * to a phone is read back from the server's SMS outbox file, a file of one JSON object per line
 * that textedCode scans from its newest line, while lines is also used to count texts and tell
 * when a new one went out. openLogin, sendNumber, shownDialog and enterCode must run in that
 * order, since each waits for the screen or dialog the previous step brings up. Server users are
 * then looked up by username through usersNamed.
 */
package com.syrenor.spray;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseUser;
import com.syrenor.spray.ui.dialogs.DialogChooseAreaCode;
import com.syrenor.spray.ui.dialogs.DialogEnterCode;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.modules.user.EditProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Logging in by phone number with a texted code, and creating the profile of a new user, from the
 * app's start.
 */
public class LoginJobsTest extends SprayTestCase {
    /**
     * The path is relative to the working directory of the test run; while the file does not
     * exist, lines treats the outbox as empty.
     */
    private static final Path SMS_OUTBOX = Paths.get("stubs/parse-server/sms-outbox.jsonl");

    @Test
    public void codeTextedToTheNumberSignsUpANewUserAndLogsTheSameUserInAgain() throws Exception {
        LoginActivity login = openLogin();
        // Choosing the country changes the prefix, so the same local number is then sent as
        // +445550123, not with the +1 prefix the other tests get by default.
        chooseCountry(login, "Kingdom");
        enterCode(sendNumber(login, "5550123"), textedCode("+445550123"));
        follow(login, EditProfileActivity.class);

        // Username, phoneNumber and the country fields are all stored with the chosen prefix in
        // front of the typed number.
        JSONArray users = usersNamed("+445550123");
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(0);
        assertEquals("+44", user.getString("countryCode"));
        assertEquals("GB", user.getString("countrySymbol"));
        assertEquals("+445550123", user.getString("phoneNumber"));
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());

        // Logging out and repeating the same steps must reuse the existing user: the count stays 1
        // and the current user's objectId is unchanged.
        ParseUser.logOut();
        login = openLogin();
        chooseCountry(login, "Kingdom");
        enterCode(sendNumber(login, "5550123"), textedCode("+445550123"));
        follow(login, EditProfileActivity.class);
        assertEquals(1, usersNamed("+445550123").length());
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void wrongCodeIsRefusedAndAnEmptyOneSendsANewCode() throws Exception {
        LoginActivity login = openLogin();
        DialogEnterCode dialog = sendNumber(login, "5550124");
        String code = textedCode("+15550124");
        EditText codeText = (EditText) dialog.getView().findViewById(R.id.edit_text_number);
        Button accept = (Button) dialog.getView().findViewById(R.id.btn_accept);
        // Picks a four-digit value that cannot equal the real code: 1001 when the code is 1000,
        // otherwise 1000.
        codeText.setText(code.equals("1000") ? "1001" : "1000");
        accept.performClick();
        assertEquals(login.getString(R.string.wrong_code), String.valueOf(codeText.getError()));
        // After a wrong code the dialog stays attached and no user is logged in.
        assertTrue(dialog.isAdded());
        assertNull(ParseUser.getCurrentUser());

        // The outbox line count is taken before the resend, so the wait below can tell that a new
        // text arrived.
        int texts = lines().size();
        codeText.setText("");
        // With the field empty, the accept button's label switches to the resend text, and the
        // same button then asks for a new code.
        assertEquals(login.getString(R.string.resend_code), accept.getText().toString());
        accept.performClick();
        waitFor("a new text", () -> texts < lines().size());
        String newCode = textedCode("+15550124");
        // If the new code differs, the old one is tried and must be refused, showing that a resend
        // replaces the earlier code; when both happen to be equal this check is skipped.
        if (!newCode.equals(code)) {
            codeText.setText(code);
            accept.performClick();
            assertEquals(login.getString(R.string.wrong_code), String.valueOf(codeText.getError()));
        }
        enterCode(dialog, newCode);
        assertEquals(1, usersNamed("+15550124").length());
    }

    @Test
    public void emptyOrUnusableNumberShowsItsError() throws Exception {
        LoginActivity login = openLogin();
        int texts = lines().size();
        Button logIn = (Button) login.findViewById(R.id.btnLogin);
        logIn.performClick();
        // An empty number sets an error on the field right away.
        assertNotNull(((EditText) login.findViewById(R.id.edit_number)).getError());

        ((EditText) login.findViewById(R.id.edit_number)).setText("12");
        logIn.performClick();
        // A two-digit number ends in a toast whose text formats the default +1 prefix and the
        // typed number; afterwards the button is enabled again and no text was added to the
        // outbox.
        waitFor("the number's error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(String.format(login.getString(R.string.error_phone_number_is_not_valid), "+1", "12"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(logIn.isEnabled());
        assertEquals(texts, lines().size());
    }

    @Test
    public void newUserCreatesAProfileAndReachesTheTabs() throws Exception {
        LoginActivity login = openLogin();
        enterCode(sendNumber(login, "5550125"), textedCode("+15550125"));
        EditProfileActivity profile = follow(login, EditProfileActivity.class);

        ((EditText) profile.findViewById(R.id.userNameEditText)).setText("  Bea  ");
        profile.findViewById(R.id.continueButton).performClick();
        TabsActivity tabs = follow(profile, TabsActivity.class);
        waitFor("the name on the tabs", () -> visibleTexts(tabs).contains("Bea"));

        // usersNamed declares Exception, so the lambda wraps any failure in a RuntimeException.
        waitFor("the name on the server", () -> {
            try {
                return "Bea".equals(usersNamed("+15550125").getJSONObject(0).optString("displayName"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void chooseCountry(LoginActivity login, String name) {
        login.findViewById(R.id.btn_country).performClick();
        DialogChooseAreaCode dialog = shownDialog(login, DialogChooseAreaCode.class);
        ((EditText) dialog.getView().findViewById(R.id.editText_search)).setText(name);
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.recyclerView);
        // The search text filters the country list; the wait ends once exactly one row is shown,
        // and that row is tapped.
        waitFor("the matching country", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
    }

    private static LoginActivity openLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View continueButton = splash.findViewById(R.id.button_continue);
        // The continue button is tapped only once it is visible; follow then returns the
        // LoginActivity the splash started.
        waitFor("the continue button", () -> continueButton.getVisibility() == View.VISIBLE);
        continueButton.performClick();
        return follow(splash, LoginActivity.class);
    }

    /** Types the number, taps log in and waits for the code dialog the app shows once the text went out. */
    private static DialogEnterCode sendNumber(LoginActivity login, String number) {
        ((EditText) login.findViewById(R.id.edit_number)).setText(number);
        login.findViewById(R.id.btnLogin).performClick();
        return shownDialog(login, DialogEnterCode.class);
    }

    /**
     * Collects each fragment of the type that already has a view, as a fragment with no view is
     * not yet shown. The list lives outside the lambda so the first match can be returned after
     * the wait.
     */
    private static <T extends Fragment> T shownDialog(LoginActivity login, Class<T> type) {
        List<T> shown = new ArrayList<>();
        waitFor("the " + type.getSimpleName(), () -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    shown.add(type.cast(f));
                }
            }
            return !shown.isEmpty();
        });
        return shown.get(0);
    }

    private static void enterCode(DialogEnterCode dialog, String code) {
        LoginActivity login = (LoginActivity) dialog.getActivity();
        ((EditText) dialog.getView().findViewById(R.id.edit_text_number)).setText(code);
        dialog.getView().findViewById(R.id.btn_accept).performClick();
        // The wait ends when the dialog's host activity is finishing, which the tests treat as a
        // finished login.
        waitFor("the login to finish", login::isFinishing);
    }

    /** The code in the last text the server kept for the number. */
    private static String textedCode(String to) throws Exception {
        List<String> lines = lines();
        // Lines are scanned from newest to oldest, so the most recent text to the number wins,
        // which matters after a resend.
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject sms = new JSONObject(lines.get(i));
            if (sms.getString("to").equals(to)) {
                // The first run of four digits in the body is taken as the code; a matching text
                // without such a run fails the assertion.
                Matcher code = Pattern.compile("\\d{4}").matcher(sms.getString("body"));
                assertTrue(code.find());
                return code.group();
            }
        }
        // A number that was never texted fails the test instead of yielding null.
        throw new AssertionError("no text to " + to);
    }

    private static List<String> lines() {
        try {
            return Files.exists(SMS_OUTBOX) ? Files.readAllLines(SMS_OUTBOX, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONArray usersNamed(String username) throws Exception {
        // The where clause is JSON matching the username exactly, URL-encoded for the query
        // string.
        String where = java.net.URLEncoder.encode("{\"username\":\"" + username + "\"}", "UTF-8");
        return new JSONObject(server("GET", "/users?where=" + where, null)).getJSONArray("results");
    }
}
