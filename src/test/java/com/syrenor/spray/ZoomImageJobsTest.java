/*
 * Signs up a user whose image and thumbnail are PNGs saved on the server, opens the tabs, selects
 * the second one and clicks the avatar. It then requires ZoomImageActivity to receive the full
 * image's URL. Once the top bar's left button shows, it clicks that button and checks that a
 * chooser wraps an image/jpeg send intent whose stream file is not empty.
 */
package com.syrenor.spray;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.parse.ParseFile;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.image.ZoomImageActivity;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing an image full screen and sharing it, from the profile picture on the user tab.
 */
public class ZoomImageJobsTest extends SprayTestCase {

    @Test
    public void viewTheProfilePictureFullScreenAndShareIt() throws Exception {
        UserParse user = loggedInUser("5550001", "Ann");
        // A 64-pixel image and a 16-pixel thumbnail, so the two files differ.
        user.setImage(picture("image.png", 64));
        user.setImageThumbnail(picture("thumbnail.png", 16));
        // Saving puts both file pointers on the server user that the app loads.
        user.save();
        TabsActivity tabs = startAtTabs();
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The avatar may not exist, or not yet have its click listener, right after the tab is
        // selected.
        waitFor("the profile", () -> tabs.findViewById(R.id.avatarView) != null
                && tabs.findViewById(R.id.avatarView).hasOnClickListeners());
        tabs.findViewById(R.id.avatarView).performClick();

        ZoomImageActivity zoom = follow(tabs, ZoomImageActivity.class);
        // The zoom screen gets the full image's URL, not the thumbnail's.
        assertEquals(user.getImage().getUrl(), zoom.getIntent().getStringExtra("path_to_image"));
        CustomTopBarView topBar = (CustomTopBarView) zoom.findViewById(R.id.fragment_zoom_image_custom_top_bar);
        // Sharing is offered once a picture is on screen.
        waitFor("the picture", () -> topBar.getLeftButton().getVisibility() == View.VISIBLE);
        // The left button shows only when the bar's listener overrides onLeftButtonClick and the
        // buttons are enabled.
        topBar.getLeftButton().performClick();

        Intent chooser = shadowOf(zoom).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // A file length above 0 means the app wrote the image before sharing it.
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.length() > 0);
    }

    private static ParseFile picture(String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // One opaque colour fills the whole bitmap.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile file = new ParseFile(name, png.toByteArray());
        // Saving uploads the file so it gets the URL that the app later reads.
        file.save();
        return file;
    }
}
