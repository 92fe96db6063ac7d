/*
 * Checks the spray box in the main tabs against a Parse server on the local machine. It writes
 * Room and Message rows straight to the server and then waits for the box to show their texts. The
 * box must list the received sprays newest first, leave out sprays Ann is not in range of, and
 * keep the received ones in the device's SprayDao.
 */
package com.syrenor.spray;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.util.UserUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The spray box: the sprays others sent to the user, newest first, polled while it is shown.
 */
public class SprayBoxJobsTest extends SprayTestCase {

    @Test
    public void sprayBoxShowsReceivedSpraysNewestFirstAndPollsForNewOnes() throws Exception {
        UserParse me = loggedInUser("5550001", "Ann");
        String bob = new JSONObject(server("POST", "/users", "{\"username\":\"5550002\",\"password\":\""
                + UserUtils.getUserPassword("5550002") + "\",\"displayName\":\"Bob\"}")).getString("objectId");
        // Made one after another, so sendDate and creation order put newer after older.
        String older = spray(bob, me.getObjectId(), "Coffee at the corner?");
        String newer = spray(bob, me.getObjectId(), "Street band playing now");
        // Bob is the only one in range of this spray, so it must appear neither in Ann's box nor
        // in her local store.
        String notMine = spray(bob, bob, "Only for Bob");

        TabsActivity tabs = startAtTabs();
        // Both texts must be on screen before the order is checked; the first load is
        // asynchronous.
        waitFor("both sprays in the spray box", () -> visibleTexts(tabs).contains("Coffee at the corner?")
                && visibleTexts(tabs).contains("Street band playing now"));
        List<String> texts = visibleTexts(tabs);
        assertTrue("newest first: " + texts,
                texts.indexOf("Street band playing now") < texts.indexOf("Coffee at the corner?"));
        assertTrue(!texts.contains("Only for Bob"));
        SprayDao sprayDao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SprayDao.class);
        assertNotNull(sprayDao.findByServerId(older).toBlocking().first());
        assertNotNull(sprayDao.findByServerId(newer).toBlocking().first());

        // A spray sent while the box is shown arrives with the next poll, on top.
        String latest = spray(bob, me.getObjectId(), "Free concert tonight");
        waitFor("the polled spray", () -> visibleTexts(tabs).contains("Free concert tonight"));
        texts = visibleTexts(tabs);
        assertTrue("newest first: " + texts,
                texts.indexOf("Free concert tonight") < texts.indexOf("Street band playing now"));
        assertNotNull(sprayDao.findByServerId(latest).toBlocking().first());
        // A null from the DAO means the spray outside her range was never stored.
        assertTrue(sprayDao.findByServerId(notMine).toBlocking().first() == null);
    }

    /** A text spray from the sender to the receiver, stored as the app stores one; returns its id. */
    private static String spray(String sender, String receiver, String text) throws Exception {
        // Sender and receiver are both in peopleInRange, with a count of 2 and sendDate set to
        // now, and the room's id is what the test looks up in SprayDao.
        String room = new JSONObject(server("POST", "/classes/Room", "{\"roomType\":0,\"sender\":" + user(sender)
                + ",\"creator\":" + user(sender) + ",\"peopleInRange\":[" + user(receiver) + "," + user(sender)
                + "],\"numberOfPeopleInRange\":2,\"sendDate\":{\"__type\":\"Date\",\"iso\":\""
                + java.time.Instant.now() + "\"}}")).getString("objectId");
        // The message points back to the room, marked as the spray's text message with mediaType
        // 0.
        server("POST", "/classes/Message", "{\"text\":\"" + text + "\",\"isSprayMessage\":true,\"mediaType\":0,\"sender\":"
                + user(sender) + ",\"room\":{\"__type\":\"Pointer\",\"className\":\"Room\",\"objectId\":\"" + room + "\"}}");
        return room;
    }

    private static String user(String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}";
    }
}
