package com.syrenor.spray;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseTestAccess;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.SplashActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.UserUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs under Robolectric against the local Parse server
 * (stubs/parse-server), which each test starts empty but for the support team user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SprayTestCase {
    protected static final String SERVER = "http://127.0.0.1:1337/parse";

    @Before
    public void emptyServer() throws Exception {
        // The device has no Google Play services to bind to, as on a phone without them.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        JSONArray classes = new JSONObject(server("GET", "/schemas", null)).getJSONArray("results");
        for (int i = 0; i < classes.length(); i++) {
            String name = classes.getJSONObject(i).getString("className");
            if (!name.equals("_User")) {
                server("DELETE", "/purge/" + name, null);
            }
        }
        // Every user but the support team user that the server keeps.
        JSONArray users = new JSONObject(server("GET",
                "/classes/_User?limit=1000&where=%7B%22objectId%22%3A%7B%22%24ne%22%3A%22SprayTeam0%22%7D%7D",
                null)).getJSONArray("results");
        for (int i = 0; i < users.length(); i++) {
            server("DELETE", "/classes/_User/" + users.getJSONObject(i).getString("objectId"), null);
        }
    }

    @After
    public void resetParse() {
        ParseTestAccess.reset();
    }

    /** Screens a test leaves open stay on the app's one event bus: the next test's events skip them. */
    @After
    @SuppressWarnings("unchecked")
    public void leaveScreens() throws Exception {
        EventBus bus = EventBusProvider.getInstance();
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<Object, ?>) subscribers.get(bus)).keySet())) {
            bus.unregister(subscriber);
        }
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that the given one started last, created as Android would start it. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A user who signed up earlier with the app's own defaults, logged in on this device. */
    protected static UserParse loggedInUser(String phoneNumber, String displayName) throws Exception {
        UserParse user = new UserParse();
        UserUtils.setDefaultsForNewUser(user, phoneNumber, null);
        user.setDisplayName(displayName);
        user.signUp();
        return user;
    }

    /** A user signed up on the server with the app's password rule. */
    protected static String user(String phone, String name) throws Exception {
        return new JSONObject(server("POST", "/users", "{\"username\":\"" + phone + "\",\"password\":\""
                + UserUtils.getUserPassword(phone) + "\",\"displayName\":\"" + name + "\"}")).getString("objectId");
    }

    /** A room of the type (0 spray, 2 private chat) from the sender to the receiver with its first message. */
    protected static String sentRoom(int type, String sender, String receiver, String text) throws Exception {
        String room = new JSONObject(server("POST", "/classes/Room", "{\"roomType\":" + type + ",\"sender\":"
                + pointer("_User", sender) + ",\"creator\":" + pointer("_User", sender) + ",\"peopleInRange\":["
                + pointer("_User", receiver) + "," + pointer("_User", sender) + "],\"numberOfPeopleInRange\":2,"
                + "\"sendDate\":{\"__type\":\"Date\",\"iso\":\"" + java.time.Instant.now() + "\"}}")).getString("objectId");
        server("POST", "/classes/Message", "{\"text\":\"" + text + "\",\"isSprayMessage\":" + (type == 0)
                + ",\"mediaType\":0,\"sender\":" + pointer("_User", sender) + ",\"room\":" + pointer("Room", room) + "}");
        return room;
    }

    protected static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** Starts the app at its launcher and follows it to the main tabs. */
    protected static TabsActivity startAtTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to move on", splash::isFinishing);
        return follow(splash, TabsActivity.class);
    }

    /** The texts a user sees on the activity's screen. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A call to the local server's REST API with the master key. */
    protected static String server(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "spray");
        connection.setRequestProperty("X-Parse-Master-Key", "spray-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            result.write(buffer, 0, n);
        }
        return result.toString("UTF-8");
    }

    /** psql on the local server's database, with the variables given as name=value. */
    protected static Process psql(String... variables) throws Exception {
        List<String> command = new ArrayList<>(List.of("psql", "-X", "-q", "-h", "127.0.0.1", "-U", "spray", "-d",
                System.getenv().getOrDefault("SPRAY_DB", "spray"), "-v", "ON_ERROR_STOP=1"));
        for (String variable : variables) {
            command.addAll(List.of("-v", variable));
        }
        ProcessBuilder psql = new ProcessBuilder(command);
        psql.environment().put("PGPASSWORD", "spray");
        return psql.start();
    }
}
