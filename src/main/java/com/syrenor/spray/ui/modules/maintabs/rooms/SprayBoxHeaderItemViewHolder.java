/*
 * Builds the view holder for the spray box list header. It looks up the header_view frame and
 * gives it layout params of full parent width and zero height. loadNewModel does nothing because a
 * Header carries no data to bind.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.header.Header;
import com.syrenor.spray.util.Utils;

/**
 * View holder for the spray box list header
 */
public class SprayBoxHeaderItemViewHolder extends ListItemViewHolder<Header> {
    public SprayBoxHeaderItemViewHolder(View itemView) {
        super(itemView);

        FrameLayout frame = (FrameLayout)itemView.findViewById(R.id.header_view);

        int headerHeight = 0;
        int toolbarHeight = Utils.getStatusBarHeight(itemView.getContext());

        headerHeight += toolbarHeight + Utils.getActionBarHeight(itemView.getContext());

        frame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0
        ));
    }

    @Override
    public void loadNewModel(Header item) {}
}
