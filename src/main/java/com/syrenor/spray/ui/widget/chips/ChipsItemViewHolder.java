/*
 * Holds the avatar and name views of one list row for a SelectedUser, looked up by id in the row
 * view, and makes the row background transparent when the holder is built.
 */
package com.syrenor.spray.ui.widget.chips;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.dialogs.SelectedUser;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;

public class ChipsItemViewHolder extends ListItemViewHolder<SelectedUser> {

	private View view;
	private AvatarView avatarView;
	private TextView text;

	public ChipsItemViewHolder(View itemView) {
		super(itemView);
		view = itemView;
		itemView.setBackgroundColor(Color.TRANSPARENT);

		avatarView = (AvatarView) itemView.findViewById(R.id.avatar_view);
		text = (TextView) itemView.findViewById(R.id.name_text_view);
	}

	@Override
	public void loadNewModel(SelectedUser model) {

	}

}
