/*
 * Tells the recycling list adapter to use the group header row for section labels (strings,
 * integers, floats and distance headers), all bound by a UserGroupHeaderViewHolder.
 */
package com.syrenor.spray.ui.modules.friends;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class UserGroupHeaderLayout implements RecyclingListAdapter.Layout<Object> {

	@Override
	public int getLayoutId() {
		return R.layout.item_user_group_header;
	}

	@Override
	public ListItemViewHolder<Object> getViewHolder(View itemView) {
		return new UserGroupHeaderViewHolder(itemView);
	}

	@Override
	public boolean isHandled(Object object) {
		// These four types are exactly the ones the header holder knows how to render.
		return object instanceof String || object instanceof Integer || object instanceof Float || object instanceof DistanceHeader;
	}
}
