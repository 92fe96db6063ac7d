/*
 * Opens a full-screen zoomable image by reading the full image path, an optional thumbnail path
 * and an optional background color from the launching Intent's extras. It passes all three to a
 * new ZoomImageFragment, which does the loading and display.
 */
package com.syrenor.spray.ui.modules.image;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.syrenor.spray.ObservableActivity;
import com.syrenor.spray.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_zoom_image)
public class ZoomImageActivity extends ObservableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any of these extras may be absent and then arrive as null; the fragment loads the full
        // image directly when no thumbnail is given.
        String path = getIntent().getStringExtra("path_to_image");
        String pathToThumbnail = getIntent().getStringExtra("path_to_image_thumbnail");
        String bgColor = getIntent().getStringExtra("image_background_color");
        setCurrentFragment(pathToThumbnail, path, bgColor);
    }

    private void setCurrentFragment(String pathToThumbnail, String pathToImage, String bgColor)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The paths and color are set through setters rather than arguments, so they exist only on
        // this instance; the fragment retains itself to keep them.
        Fragment fragment = new ZoomImageFragment();
        ((ZoomImageFragment)fragment).setPathToImage(pathToThumbnail, pathToImage);
        ((ZoomImageFragment)fragment).setBackgroundColor(bgColor);

        // A replace into the container means a repeated call leaves one zoom fragment.
        // commitAllowingStateLoss does not throw if the activity state was already saved.
        fragmentManager.beginTransaction()
                .replace(R.id.activity_chats_container, fragment)
                .commitAllowingStateLoss();
    }

}
