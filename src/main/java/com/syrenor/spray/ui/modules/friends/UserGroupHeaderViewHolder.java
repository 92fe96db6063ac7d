/*
 * Shows a section header's text: strings directly, numbers in their string form, and distance
 * headers through their prebuilt title.
 */
package com.syrenor.spray.ui.modules.friends;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

public class UserGroupHeaderViewHolder extends ListItemViewHolder<Object> {

	private TextView textView;

	public UserGroupHeaderViewHolder(View itemView) {
		super(itemView);
		textView = (TextView) itemView.findViewById(R.id.item_user_group_header_textView);
	}

	@Override
	public void loadNewModel(Object model) {
		// Any other type leaves the text from the previous bind in place.
		if (model instanceof String) {
			textView.setText((String) model);
		} else if (model instanceof Integer || model instanceof Float) {
			// For example, an Integer 5 shows "5" and a Float 2.5 shows "2.5".
			textView.setText(String.valueOf(model));
		} else if (model instanceof DistanceHeader) {
			textView.setText(((DistanceHeader) model).getTitle());
		}
	}
}
