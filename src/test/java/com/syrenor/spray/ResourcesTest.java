/*
 * Two resource checks. One inflates every layout listed in the generated R.layout class inside a
 * real activity, so each custom view in a layout has to construct. The other pins a few generated
 * resource ids to fixed integers, because app code writes those ids as numbers.
 */
package com.syrenor.spray;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** Every layout inflates with the app's views, and the ids the code writes as numbers keep their values. */
public class ResourcesTest extends SprayTestCase {

    @Test
    public void everyLayoutInflates() throws Exception {
        loggedInUser("5550100", "Layouts");
        // An activity is used, not the application, so the layouts inflate with its theme.
        Activity activity = startAtTabs();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Field field : R.layout.class.getFields()) {
            // The fields are static, hence getInt(null). Attaching to a FrameLayout parent gives
            // root layout params and lets merge roots inflate.
            inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
        }
    }

    @Test
    public void numericIdsKeepTheirValues() {
        // If a resource change shifts any of these constants, this test fails.
        assertEquals(2130903081, R.layout.board_spray_view);
        assertEquals(2130903089, R.layout.compact_spray_view);
        assertEquals(2130903107, R.layout.comment_spray_view);
        assertEquals(2131689708, R.id.spray_avatar);
        assertEquals(2131689733, R.id.comment_spray_people_joined);
        assertEquals(2131165351, R.string.settings_invite_friends);
        assertEquals(2131165424, R.string.settings_share_app);
        assertEquals(2131165379, R.string.toast_no_connection);
        assertEquals(2131624022, R.color.countdown_label_normal);
        assertEquals(2131230720, R.plurals.people_in_spray);
    }
}
