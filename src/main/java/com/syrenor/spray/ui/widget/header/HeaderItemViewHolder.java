/*
 * Holds a header row that carries no data. The constructor sizes its frame to 80% of the screen
 * height, and binding a Header changes nothing.
 */
package com.syrenor.spray.ui.widget.header;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.util.DeviceUtils;

public class HeaderItemViewHolder extends ListItemViewHolder<Header> {

    public HeaderItemViewHolder(View itemView) {
        super(itemView);
        FrameLayout frame = (FrameLayout) itemView.findViewById(R.id.frame_layout);
        float heightPercentForHeaderViews = 0.8f;
        // The frame's context is cast to Activity, so the row must be inflated with an Activity
        // context. For example, a 2000 px screen gives a 1600 px header.
        int headerHeight = (int) (DeviceUtils.getScreenHeight((Activity) frame.getContext()) * heightPercentForHeaderViews);
        frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight));
    }

    @Override
    public void loadNewModel(Header header) {

    }
}
