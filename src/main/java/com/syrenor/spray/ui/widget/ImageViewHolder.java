/*
 * Binds a file path to a square preview image in a list row. The image side comes from the stored
 * keyboard height, or from 70% of the screen width when that height is below 1. An empty path
 * shows a plus icon on grey. Any other path is loaded by Picasso into a Target that scales the
 * bitmap to the same side before showing it.
 */
package com.syrenor.spray.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * Image preview holder
 */
public class ImageViewHolder extends ListItemViewHolder<String> {

  private ImageView image;

  public ImageViewHolder(View itemView) {
    super(itemView);
    image = (ImageView) itemView.findViewById(R.id.preview);
    // Sets the square size once at creation; if the size is zero or less, the layout's own params
    // are kept.
    int size = getSize();
    if(size > 0){
      image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    }
  }

  @Override
  public void loadNewModel(String model) {
    if(image != null) {
      // Both the direct request and the Target request are cancelled so that an earlier load for a
      // recycled row cannot overwrite the new model.
      Picasso.with(image.getContext()).cancelRequest(image);
      Picasso.with(image.getContext()).cancelRequest(target);
      if(model.isEmpty()) {
        image.setBackgroundColor(image.getContext().getResources().getColor(R.color.grey_cc));
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Picasso.with(image.getContext()).load(R.drawable.ic_plus).into(image);
      } else {
        image.setBackgroundColor(image.getContext().getResources().getColor(android.R.color.white));
        int size = getSize();
        File file = new File(model);
        if(size > 0) {
          // The load goes through the Target instead of straight into the view so the bitmap can
          // be scaled first.
          Picasso.with(image.getContext()).load(file).placeholder(R.drawable.img_loading).into(target);
        }
      }
    }
  }

  /**
   * Held in a field because Picasso keeps only a weak reference to a Target; a local Target could
   * be collected before the load finishes.
   */
  private Target target = new Target() {
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
      if(image != null && bitmap != null) {
        // Scaled to getSize, the same side used for the layout params.
        image.setImageBitmap(Utils.getScaledImage(bitmap, getSize()));
      }
    }

    @Override
    public void onBitmapFailed(final Drawable errorDrawable) {
      if(image != null && errorDrawable != null) {
        image.setImageDrawable(errorDrawable);
      }

    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {
      if(image != null && placeHolderDrawable != null) {
        image.setImageDrawable(placeHolderDrawable);
      }
    }
  };

  /**
   * Images are squared so we need only one side
   */
  private int getSize() {
    int size;
    if(image == null) {
      // In this branch the screen width is read with a null context.
      size =  (int)(DeviceUtils.getScreenWidth(null) * 0.7f);
    } else {
      // Example: a keyboard height of 0 on a 1080 px wide screen gives (int)(1080 * 0.7) = 756.
      size = SettingsManager.getInstance(image.getContext()).getKeyboardHeight();
      if (size < 1) {
        size =  (int)(DeviceUtils.getScreenWidth(image.getContext()) * 0.7f);
      }
    }
    return size;
  }
}
