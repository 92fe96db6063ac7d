/*
 * Binds a SprayAdapterItem by passing it whole to the CommentSprayView found once in the
 * constructor; that view does all the drawing.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.sprayview.CommentSprayView;

public class SprayCommentViewHolder extends ListItemViewHolder<SprayAdapterItem> {

    private CommentSprayView sprayView;

    public SprayCommentViewHolder(View itemView) {
        super(itemView);
        // The cast requires R.id.spray_view in the inflated layout to be a CommentSprayView.
        sprayView = (CommentSprayView) itemView.findViewById(R.id.spray_view);
    }

    @Override
    public void loadNewModel(SprayAdapterItem model) {
        sprayView.setModel(model);
    }
}
