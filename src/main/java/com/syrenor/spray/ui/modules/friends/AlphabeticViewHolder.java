/*
 * Fills an alphabetic row with a user's display name; the text view is found once in the
 * constructor, and each bind changes only its text.
 */
package com.syrenor.spray.ui.modules.friends;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

public class AlphabeticViewHolder extends ListItemViewHolder<UserParse> {

	private TextView textView;

	public AlphabeticViewHolder(View itemView) {
		super(itemView);
		textView = (TextView) itemView.findViewById(R.id.item_alphabetic_textView);
	}

	@Override
	public void loadNewModel(UserParse model) {
		textView.setText(model.getDisplayName());
	}
}
