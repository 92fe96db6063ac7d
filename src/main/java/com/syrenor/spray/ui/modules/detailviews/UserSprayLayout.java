/*
 * Tells the recycling list adapter how to show spray items as user-spray rows: which layout
 * resource to inflate, which holder wraps the inflated row, and which items qualify.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class UserSprayLayout implements RecyclingListAdapter.Layout<SprayAdapterItem> {

	@Override
	public int getLayoutId() {
		return R.layout.item_user_spray;
	}

	@Override
	public ListItemViewHolder<SprayAdapterItem> getViewHolder(View itemView) {
		return new UserSprayViewHolder(itemView);
	}

	@Override
	public boolean isHandled(Object object) {
		// Only the item's type is checked; its content plays no part in the match.
		return object instanceof SprayAdapterItem;
	}
}
