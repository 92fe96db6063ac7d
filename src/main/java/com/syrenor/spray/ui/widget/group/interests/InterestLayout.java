/*
 * Tells RecyclingListAdapter which layout and holder to use for SelectableInterest items. Each
 * holder it creates receives the text color, background and user-count flag stored here at that
 * moment, so the setters affect only holders created after they are called.
 */
package com.syrenor.spray.ui.widget.group.interests;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class InterestLayout implements RecyclingListAdapter.Layout<SelectableInterest> {

	private int color;
	private int backgroundRes = -1;
	private boolean showNumberOfUsers;

	@Override
	public int getLayoutId() {

		return R.layout.view_interest;
	}

	@Override
	public ListItemViewHolder<SelectableInterest> getViewHolder(View view) {
		InterestItemHolder viewHolder = new InterestItemHolder(view);
		viewHolder.setTextColor(color);
		// backgroundRes starts at -1, so a holder keeps its layout's own background unless a
		// positive resource id has been set.
		if(backgroundRes > 0) {
			viewHolder.setBackground(backgroundRes);
		}

		viewHolder.showNumberOfUsers(showNumberOfUsers);

		return viewHolder;
	}

	@Override
	public boolean isHandled(Object object) {
		return object instanceof SelectableInterest;
	}


	public void setTextColor(int color) {
		this.color  = color;
	}

	public void setBackground(int resId) {
		backgroundRes = resId;
	}

	public void showNumberOfUsers(boolean showNumberOfUsers) {
		this.showNumberOfUsers = showNumberOfUsers;
	}
}
