/*
 * Tells the recycling list adapter to show friend rows for users with a distance and for
 * selectable users, inflating the friend item layout and binding it through a FriendViewHolder.
 */
package com.syrenor.spray.ui.modules.friends;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.realm.models.UserWithDistance;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class FriendLayout implements RecyclingListAdapter.Layout<Object> {

	@Override
	public int getLayoutId() {
		return R.layout.item_friend;
	}

	@Override
	public ListItemViewHolder<Object> getViewHolder(View itemView) {
		return new FriendViewHolder(itemView);
	}

	@Override
	public boolean isHandled(Object object) {
		// Both types are bound by the same holder, which throws for any other model.
		return object instanceof UserWithDistance || object instanceof SelectableUser;
	}
}
