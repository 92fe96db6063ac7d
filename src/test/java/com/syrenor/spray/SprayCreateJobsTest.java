/*
 * Checks spray creation end to end against a Parse server on the local machine.
 * tabsWithPeopleAround sets up Ann with two followed users at known distances, fakes her GPS fix
 * and runs the location service, and choose and compose then pick the number of recipients on the
 * radar and open the composer. Each test sends, then reads the Room and its Message back from the
 * server and the Spray kept in SprayDao. The fields me, bob and cid are set only by
 * tabsWithPeopleAround, so each test must call it first.
 */
package com.syrenor.spray;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.ui.modules.spray.SprayActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import roboguice.RoboGuice;
import rx.subjects.BehaviorSubject;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a spray from the radar of the main tabs, and from what another app shares: it goes to the
 * chosen number of the nearest people the user follows, plus the sender.
 */
public class SprayCreateJobsTest extends SprayTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by tabsWithPeopleAround; Ann, Bob and Cid are new for every test.
     */
    private UserParse me;
    private String bob;
    private String cid;

    @Test
    public void textSprayGoesPublicToTheChosenNumberOfNearestPeople() throws Exception {
        TabsActivity tabs = tabsWithPeopleAround();
        // One recipient: only Bob, the nearer of the two.
        SprayActivity composer = compose(tabs, 1);
        text(composer).setText("Who is up for a run?");
        composer.findViewById(R.id.fragment_new_spray_custom_text).performClick();
        composer.findViewById(R.id.send_button).performClick();
        waitFor("the spray to be sent", composer::isFinishing);

        JSONObject room = spray();
        // Bob plus the sender herself, and not Cid, who is further away.
        assertSentTo(room, bob, me.getObjectId());
        assertFalse(room.getBoolean("isHiddenInProfile"));
        assertEquals("Who is up for a run?", messageOf(room).getString("text"));
        assertFalse(local(room).isHiddenInProfile());

        // The tabs started the composer for a result; returning RESULT_OK to them is what brings
        // the new spray into the box.
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("the spray in the spray box", () -> visibleTexts(tabs).contains("Who is up for a run?"));
    }

    @Test
    public void spraySendThatFailsLeavesTheComposerReadyToSendAgain() throws Exception {
        SprayActivity composer = compose(tabsWithPeopleAround(), 1);
        text(composer).setText("Who is up for a run?");
        composer.findViewById(R.id.fragment_new_spray_custom_text).performClick();
        // Refusing Room creation makes the send fail on the server side.
        roomCreation(false);
        try {
            composer.findViewById(R.id.send_button).performClick();
            waitFor("the error", () -> composer.getString(R.string.error_saving_spray)
                    .equals(ShadowToast.getTextOfLatestToast()));
            waitFor("the send button back", () -> composer.findViewById(R.id.send_button).isEnabled());
        } finally {
            // The server outlives the test, so creation is allowed again even when the checks
            // above fail.
            roomCreation(true);
        }
        assertFalse(composer.isFinishing());
        // The refused send left no Room behind.
        assertEquals(0, rooms().length());
    }

    @Test
    public void pictureSprayHiddenOnProfileGoesToEveryoneAround() throws Exception {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "beach.jpg");
        photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri saved = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // The DATA column gives the file path the media store assigned, and photo() writes a real
        // JPEG there for the gallery to show.
        try (Cursor file = app.getContentResolver().query(saved, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            file.moveToFirst();
            photo(new File(file.getString(0)));
        }
        SprayActivity composer = compose(tabsWithPeopleAround(), 2);
        text(composer).setText("");
        composer.findViewById(R.id.image_selection_button).performClick();
        RecyclerView images = (RecyclerView) composer.findViewById(R.id.recyclerImages);
        // Waits for at least two gallery items, then scrolls so the one at position 1 has a view
        // holder to click.
        waitFor("the gallery", () -> images.getAdapter() != null && images.getAdapter().getItemCount() > 1);
        images.scrollToPosition(1);
        waitFor("the picture in the gallery", () -> images.findViewHolderForAdapterPosition(1) != null);
        images.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(((ImageView) composer.findViewById(R.id.fragment_new_spray_imagePreview)).getDrawable() != null);
        composer.findViewById(R.id.send_button).performClick();
        waitFor("the spray to be sent", composer::isFinishing);

        JSONObject room = spray();
        // Two recipients: Bob and Cid, plus the sender.
        assertSentTo(room, bob, cid, me.getObjectId());
        assertTrue(room.getBoolean("isHiddenInProfile"));
        JSONObject message = messageOf(room);
        // mediaType 1 with an uploaded file, where the text spray was mediaType 0.
        assertEquals(1, message.getInt("mediaType"));
        assertTrue(message.getJSONObject("file").has("url"));
        assertTrue(local(room).isHiddenInProfile());
    }

    @Test
    public void emptySprayIsRefusedAndAConversationStarterFillsIt() throws Exception {
        SprayActivity composer = compose(tabsWithPeopleAround(), 1);
        // Spaces only count as empty: the send is refused, the button comes back and no Room is
        // made.
        text(composer).setText("   ");
        View send = composer.findViewById(R.id.send_button);
        send.performClick();
        waitFor("the send button again", send::isEnabled);
        assertFalse(composer.isFinishing());
        assertEquals(0, rooms().length());

        composer.findViewById(R.id.conversation_starters_button).performClick();
        ViewGroup panel = (ViewGroup) composer.findViewById(R.id.message_bottom_container);
        // The starters list is the first child of the panel's first child.
        RecyclerView starters = (RecyclerView) ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
        waitFor("the conversation starters", () -> starters.getChildCount() > 0);
        starters.getChildAt(0).performClick();
        String starter = text(composer).getText().toString();
        // The chosen starter must be one of the texts the server keeps in DictStarter.
        assertTrue(server("GET", "/classes/DictStarter", null).contains("\"" + starter + "\""));
        send.performClick();
        waitFor("the spray to be sent", composer::isFinishing);
        assertEquals(starter, messageOf(spray()).getString("text"));
    }

    @Test
    public void imageAndTextSharedFromAnotherAppBecomeSprays() throws Exception {
        // The recipient count is picked on the radar before sharing, and the shared sprays go to
        // both people around.
        choose(tabsWithPeopleAround(), 2);
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo(new File(app.getCacheDir(), "beach.jpg"))));
        SprayActivity composer = share(image).get();
        composer.findViewById(R.id.send_button).performClick();
        waitFor("the image spray to be sent", composer::isFinishing);
        assertEquals(1, messageOf(spray()).getInt("mediaType"));

        // The composer is still open when the next text is shared, so that share comes to it.
        SprayActivity open = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Seen this?"))
                .newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this")).get();
        waitFor("the shared text", () -> "Look at this".equals(text(open).getText().toString()));
        composer = open;
        composer.findViewById(R.id.send_button).performClick();
        waitFor("the text spray to be sent", composer::isFinishing);
        JSONArray rooms = rooms();
        assertEquals(2, rooms.length());
        // rooms() orders by createdAt, so index 1 is the text spray sent after the image.
        JSONObject room = rooms.getJSONObject(1);
        assertSentTo(room, bob, cid, me.getObjectId());
        assertEquals("Look at this", messageOf(room).getString("text"));
        // Called for its assertion that the spray is also kept on the device.
        local(room);
    }

    /**
     * Ann follows Bob, 100 m away, and Cid, 2 km away; her phone finds her place once she grants the
     * location permission, and the location service the tabs start publishes them as people around.
     */
    private TabsActivity tabsWithPeopleAround() throws Exception {
        me = loggedInUser("5550001", "Ann");
        // Bob is 0.0009 degrees north of Ann, about 100 m; Cid is 0.0179 degrees north, about 2
        // km.
        bob = neighbour("5550002", "Bob", 52.2310);
        cid = neighbour("5550003", "Cid", 52.2480);
        server("PUT", "/users/" + me.getObjectId(), "{\"friends\":{\"__op\":\"AddRelation\",\"objects\":["
                + user(bob) + "," + user(cid) + "]}}");
        // The storage permissions are for the gallery and the shared picture files.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2301);
        here.setLongitude(21.01);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // MediaInfo(200, 0): every media lasts 200 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        TabsActivity tabs = startAtTabs();
        // Robolectric only records the service the tabs ask to start; it is created and run by
        // hand here.
        Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        BehaviorSubject<PeopleAround> around = RoboGuice.getInjector(app)
                .getInstance(Key.get(new TypeLiteral<BehaviorSubject<PeopleAround>>() { }));
        // A published value means the people around are known and the radar can offer them.
        waitFor("the people around", () -> around.getValue() != null);
        return tabs;
    }

    /** Opens the full-screen radar from the top of the spray box and picks how many of the two around get it. */
    private void choose(TabsActivity tabs, int people) {
        waitFor("the radar on top of the spray box", () -> tabs.findViewById(R.id.sprayView) != null);
        tabs.findViewById(R.id.sprayView).performClick();
        // One press down, then one press up for each person beyond the first: 2 people means one
        // press up.
        tabs.findViewById(R.id.number_of_people_arrow_down).performClick();
        for (int i = 1; i < people; i++) {
            tabs.findViewById(R.id.number_of_people_arrow_up).performClick();
        }
    }

    private SprayActivity compose(TabsActivity tabs, int people) {
        choose(tabs, people);
        View newSpray = tabs.findViewById(R.id.view_fullscreen_radar_newSprayButton);
        waitFor("the new spray button", newSpray::isEnabled);
        newSpray.performClick();
        return follow(tabs, SprayActivity.class);
    }

    /** What another app shares opens the composer the manifest names for it. */
    private ActivityController<SprayActivity> share(Intent intent) {
        assertEquals(SprayActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(SprayActivity.class, intent).setup();
    }

    private static EditText text(Activity composer) {
        return (EditText) composer.findViewById(R.id.fragment_new_spray_editText);
    }

    /** A photo as a camera app saves it. */
    private static File photo(File file) throws Exception {
        // Makes the parent directory in case it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40 by 30 JPEG at quality 90, so image decoding and upload see a valid file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private Spray local(JSONObject room) throws Exception {
        // Blocks for the first result of the DAO lookup by the server's objectId.
        Spray spray = RoboGuice.getInjector(app).getInstance(SprayDao.class)
                .findByServerId(room.getString("objectId")).toBlocking().first();
        assertTrue("spray kept on the device", spray != null);
        return spray;
    }

    /** The one spray on the server, or the newest. */
    private static JSONObject spray() throws Exception {
        JSONArray rooms = rooms();
        assertTrue("a spray on the server", rooms.length() > 0);
        // Ordered by createdAt, so the last result is the newest.
        return rooms.getJSONObject(rooms.length() - 1);
    }

    /** Lets clients create rooms, or refuses them as a server that fails would. */
    private static void roomCreation(boolean allowed) throws Exception {
        // An empty create permission map lets no client create Rooms; the other operations stay
        // open to everyone.
        String schema = "{\"className\":\"Room\",\"classLevelPermissions\":{\"find\":{\"*\":true},"
                + "\"count\":{\"*\":true},\"get\":{\"*\":true},\"create\":{" + (allowed ? "\"*\":true" : "")
                + "},\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true},"
                + "\"protectedFields\":{\"*\":[]}}}";
        // POST makes the Room schema when the class has none, and PUT sets the permissions when it
        // already exists.
        server("POST", "/schemas/Room", schema);
        server("PUT", "/schemas/Room", schema);
    }

    private static JSONArray rooms() throws Exception {
        return new JSONObject(server("GET", "/classes/Room?order=createdAt&where="
                + URLEncoder.encode("{\"roomType\":0}", "UTF-8"), null)).getJSONArray("results");
    }

    private static JSONObject messageOf(JSONObject room) throws Exception {
        JSONArray messages = new JSONObject(server("GET", "/classes/Message?where=" + URLEncoder.encode("{\"room\":"
                + "{\"__type\":\"Pointer\",\"className\":\"Room\",\"objectId\":\"" + room.getString("objectId") + "\"}}",
                "UTF-8"), null)).getJSONArray("results");
        // Each spray must have exactly one message, flagged as the spray message.
        assertEquals(1, messages.length());
        assertTrue(messages.getJSONObject(0).getBoolean("isSprayMessage"));
        return messages.getJSONObject(0);
    }

    private static void assertSentTo(JSONObject room, String... users) throws Exception {
        JSONArray people = room.getJSONArray("peopleInRange");
        // The count must match exactly, and each id must appear somewhere in the array's JSON
        // text.
        assertEquals(people.toString(), users.length, people.length());
        for (String user : users) {
            assertTrue(people.toString(), people.toString().contains(user));
        }
    }

    /** A user of another phone, last seen at the given latitude on Ann's street. */
    private static String neighbour(String phone, String name, double latitude) throws Exception {
        String id = new JSONObject(server("POST", "/users", "{\"username\":\"" + phone + "\",\"password\":\""
                + UserUtils.getUserPassword(phone) + "\",\"displayName\":\"" + name + "\"}")).getString("objectId");
        // Locale.US makes %f write a decimal point; %f gives six decimals, so 52.2310 is sent as
        // 52.231000.
        server("POST", "/classes/Location", String.format(Locale.US, "{\"user\":%s,\"coords\":{\"__type\":"
                + "\"GeoPoint\",\"latitude\":%f,\"longitude\":21.01}}", user(id), latitude));
        return id;
    }

    private static String user(String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}";
    }
}
