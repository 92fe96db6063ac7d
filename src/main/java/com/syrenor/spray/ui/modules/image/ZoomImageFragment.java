/*
 * Shows one image that can be zoomed, loading a thumbnail first and then the full image through
 * Picasso into a single shared Target. The host sets the paths and background color before the
 * view exists. onViewCreated then starts loadImage, and setPath picks the next path from
 * pathCurrent. Each successful bitmap goes to the target. After the thumbnail loads, the target
 * calls loadImage again for the full image and enables a share button that writes the shown bitmap
 * to a temporary JPEG and offers it to other apps.
 */
package com.syrenor.spray.ui.modules.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.ScaleImageView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.StorageUtils;
import com.syrenor.spray.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import roboguice.inject.InjectView;

public class ZoomImageFragment extends ObservableFragment {

    @InjectView(R.id.fragment_zoom_image_custom_top_bar)
    private CustomTopBarView topBar;
    @InjectView(R.id.fragment_zoom_image_view)
    private ScaleImageView scaleImageView;
    @InjectView(R.id.fragment_zoom_image_progress_bar)
    private ContentLoadingProgressBar progressBar;
    @InjectView(R.id.fragment_zoom_image_holder)
    private FrameLayout imageHolder;
    /**
     * Set once the share button is wired, so later bitmap loads do not add the listener again.
     */
    private boolean isShareAvailable = false;
    private String pathToImage;
    /**
     * Path of the request now in flight or last loaded; null before the first load.
     */
    private String pathCurrent;
    private String pathToThumbnail;
    private String backgroundColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the setter-supplied paths and color across configuration
        // changes, since they are not saved in arguments or state.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_IMAGE_PREVIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zoom_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar.show();

        // A non-null color must be a string Color.parseColor accepts, such as "#RRGGBB", or it
        // throws IllegalArgumentException; null falls back to black.
        imageHolder.setBackgroundColor(backgroundColor != null ? Color.parseColor(backgroundColor) : getResources().getColor(android.R.color.black));

        loadImage();
    }

    public void setPathToImage(String pathToThumbnail, String pathToImage) {
        this.pathToImage = pathToImage;
        this.pathToThumbnail = pathToThumbnail;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Kept in a field so Picasso, which holds targets weakly, still has a live target when the
     * load finishes.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            if(scaleImageView != null && bitmap != null && !bitmap.isRecycled()) {
                progressBar.hide();
                // For example, with thumbnail "t" and image "i", the first load is "t". Because
                // pathCurrent equals "t", the next step requests "i". When "i" arrives,
                // pathCurrent no longer matches "t", so the chain stops.
                scaleImageView.setImageBitmap(Utils.getScaledChatImage(bitmap));
                if(pathCurrent != null && pathToThumbnail != null
                        && pathCurrent.equals(pathToThumbnail)) {
                    loadImage();
                }
                if(getActivity() != null)
                    getActivity().invalidateOptionsMenu();
                setShareOption();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if(scaleImageView != null && errorDrawable != null)
                scaleImageView.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            if(scaleImageView != null && placeHolderDrawable != null)
                scaleImageView.setImageDrawable(placeHolderDrawable);
        }
    };

    private void loadImage() {
        pathCurrent = setPath();
        if (pathCurrent != null) {
            // Cancels any pending request on this same target so a slower earlier load cannot
            // replace the newer one.
            Picasso.with(scaleImageView.getContext()).cancelRequest(target);

            Picasso.with(scaleImageView.getContext()).load(pathCurrent).into(target);
        }
    }

    /**
     * Returns the next path to load, or null when nothing new is needed; loadImage stores that
     * result as pathCurrent, null included. With no thumbnail, the first call returns the full
     * image.
     */
    private String setPath() {
        String mPathCurrent = null;
        if (pathCurrent == null && pathToThumbnail == null) { // no thumbnail, load the full image
            mPathCurrent = pathToImage;
        } else if (pathCurrent == null) { // load the thumbnail first
            mPathCurrent = pathToThumbnail;
        } else if (pathToImage != null && pathToThumbnail != null
                && pathToImage.equals(pathToThumbnail)) { // one image is needed
            // no path is changed
        } else if (pathToThumbnail != null
                && pathCurrent.equals(pathToThumbnail)) {
            // Thumbnail is loaded, continue with the full image
            mPathCurrent = pathToImage;
        } else if (pathToImage != null && pathCurrent.equals(pathToImage)) {
            // full image is already loaded, nothing to change
        }
        return mPathCurrent;
    }

    private void setShareOption() {
        if (!isShareAvailable) {
            // The share button is added only after a bitmap is shown, so share always has a
            // displayed drawable to read.
            topBar.setLeftButtonIcon(android.R.drawable.ic_menu_share);
            topBar.setCustomTopBarListener(new CustomTopBarListener() {
                @Override
                public void onLeftButtonClick(CustomButton btn) {
                    share();
                }
            });
            topBar.refreshButtonsState(true);
        }
        isShareAvailable = true;
    }

    private void share() {
        if (scaleImageView != null) {
            Bitmap b = null;
            Drawable drawable = null;
            try {
                drawable = scaleImageView.getDrawable();
                // A placeholder or error drawable may not be a BitmapDrawable; the cast failure is
                // caught and b stays null, so nothing is shared.
                b = ((BitmapDrawable) drawable).getBitmap();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (b != null && !b.isRecycled()) {
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Encodes at JPEG quality 100 to match the "image/jpeg" type set on the Intent.
                b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File f = new File(
                        StorageUtils.getPathToTemporaryFile(getActivity()));
                try {
                    f.createNewFile();

                    FileOutputStream fo;
                    fo = new FileOutputStream(f);
                    try {
                        fo.write(bytes.toByteArray());
                    } finally {
                        fo.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the file cannot be created or written, the method returns without opening
                    // the chooser.
                    return;
                }
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                startActivity(Intent.createChooser(share, getString(R.string.share)));
            }
        }
    }
}
