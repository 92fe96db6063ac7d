/*
 * Describes String models for the simple recycling list adapter: each claimed String is shown with
 * the up_item_image layout and bound through an ImageViewHolder.
 */
package com.syrenor.spray.ui.modules.chat;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.SimpleRecyclingListAdapter;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.ImageViewHolder;

/**
 * Class ImageLayout binds image URL strings to ImageViewHolder
 */

public class ImageLayout implements SimpleRecyclingListAdapter.Layout {
    @Override
    public int getLayoutId() {
        return R.layout.up_item_image;
    }

    @Override
    public boolean isHandled(Object model) {
        // Every String matches, whatever its content.
        return model instanceof String;
    }

    @Override
    public ListItemViewHolder<String> getViewHolder(View view) {
        return new ImageViewHolder(view);
    }
}
