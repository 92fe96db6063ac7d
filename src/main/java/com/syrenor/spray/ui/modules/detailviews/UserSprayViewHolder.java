/*
 * Binds a spray item to the user-style spray view in a row built by UserSprayLayout; the view is
 * looked up once per holder and reused for every item bound to it.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.sprayview.UserSprayView;

public class UserSprayViewHolder extends ListItemViewHolder<SprayAdapterItem> {

	private UserSprayView sprayView;

	public UserSprayViewHolder(View itemView) {
		super(itemView);
		this.sprayView = ((UserSprayView) itemView.findViewById(R.id.item_user_spray_view));
	}

	@Override
	public void loadNewModel(SprayAdapterItem model) {
		sprayView.setModel(model);

	}
}
