/*
 * Binds a spray item to a board-style spray view inside a recycled list row; the constructor looks
 * up the view once and each bind hands the new model to it.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.sprayview.BoardSprayView;

public class SprayViewHolder extends ListItemViewHolder<SprayAdapterItem> {

	private BoardSprayView sprayView;

	public SprayViewHolder(View itemView) {
		super(itemView);
		this.sprayView = ((BoardSprayView) itemView.findViewById(R.id.item_spray_view));
	}

	@Override
	public void loadNewModel(SprayAdapterItem model) {
		sprayView.setModel(model);

	}
}
