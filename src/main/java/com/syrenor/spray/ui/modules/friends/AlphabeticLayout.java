/*
 * Describes alphabetic rows for the recycling list adapter: any UserParse item is inflated from
 * the alphabetic item layout and bound through an AlphabeticViewHolder, which shows the user's
 * display name.
 */
package com.syrenor.spray.ui.modules.friends;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class AlphabeticLayout implements RecyclingListAdapter.Layout<UserParse> {

	@Override
	public int getLayoutId() {
		return R.layout.item_alphabetic;
	}

	@Override
	public ListItemViewHolder<UserParse> getViewHolder(View itemView) {
		return new AlphabeticViewHolder(itemView);
	}

	@Override
	public boolean isHandled(Object object) {
		return object instanceof UserParse;
	}
}
