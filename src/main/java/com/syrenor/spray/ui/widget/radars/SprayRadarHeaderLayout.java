/*
 * Binds Header models in a RecyclingListAdapter to the spray_radar_layout row, whose view holder
 * wraps the spray radar box.
 */
package com.syrenor.spray.ui.widget.radars;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.header.Header;

public class SprayRadarHeaderLayout implements RecyclingListAdapter.Layout<Header> {
	@Override
	public boolean isHandled(Object model) {
		return model instanceof Header;
	}

	@Override
	public int getLayoutId() {
		return R.layout.spray_radar_layout;
	}

	@Override
	public ListItemViewHolder<Header> getViewHolder(View view) {
		return new SprayRadarViewItemViewHolder(view);
	}
}
