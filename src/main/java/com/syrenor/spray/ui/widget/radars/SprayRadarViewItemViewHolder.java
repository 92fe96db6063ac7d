/*
 * Holds the SprayBoxRadarView found in a header row under the sprayView id.
 */
package com.syrenor.spray.ui.widget.radars;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.header.Header;

public class SprayRadarViewItemViewHolder extends ListItemViewHolder<Header> {
	private final SprayBoxRadarView sprayView;

	public SprayRadarViewItemViewHolder(View itemView) {
		super(itemView);
		this.sprayView = (SprayBoxRadarView) itemView.findViewById(R.id.sprayView);
	}

	/**
	 * Nothing is rebound per model, so every header row shows the same radar view whatever its
	 * Header.
	 */
	@Override
	public void loadNewModel(Header mode) {
	}
}
