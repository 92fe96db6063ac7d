package com.syrenor.spray.ui.widget.group.interests;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

/**
 * {@link ListItemViewHolder} implementation.
 * <p/>
 * Holds <code>{@link SelectableInterest}</code> item data
 */
public class InterestItemHolder extends ListItemViewHolder<SelectableInterest> {

	private TextView interestTextView;
	private boolean showNumberOfUsers;

	private int defaultDrawableRes;
	private int defaultColor;
	private Drawable initialBackground;

	/**
	 * Create new {@link InterestItemHolder} instance
	 *
	 * @param itemView
	 *            - root view of item
	 */
	public InterestItemHolder(View itemView) {
		super(itemView);

		interestTextView = (TextView) itemView.findViewById(R.id.interest_text_view);
		initialBackground = interestTextView.getBackground();
	}

	@Override
	public void loadNewModel(SelectableInterest model) {
		if(model != null) {
			if (model.getInterest() != null && model.getInterest().getName() != null) {
				String usersNumber ="";
				// The count appears only when it is enabled and the interest has a user list, e.g.
				// "Music (3)".
				if(showNumberOfUsers &&  model.getUsers() != null) {
					usersNumber =  " (" + model.getUserCount() +")";
				}

				interestTextView.setText(model.getInterest().getName() + usersNumber);
			} else {
				// Cleared so a recycled row does not keep the previous interest's text.
				interestTextView.setText("");
			}

			// Selected rows use the pink chip and color. Others go back to the values from
			// setTextColor and setBackground, or to the layout's own background if none was set.
			if (model.isSelected()) {
				setDrawableRes(R.drawable.chat_card_chip_selected, interestTextView);
				interestTextView.setTextColor(interestTextView.getContext().getResources().getColor(R.color.kindaPink));
			} else {
				if (defaultDrawableRes > 0) {
					setDrawableRes(defaultDrawableRes, interestTextView);
				} else {
					interestTextView.setBackgroundDrawable(initialBackground);
				}
				interestTextView.setTextColor(defaultColor);
			}
		}
	}

	public void setTextColor(int color) {
		defaultColor = color;
		if(interestTextView != null) {
			interestTextView.setTextColor(color);
		}
	}

	public void setBackground(int background) {
		defaultDrawableRes = background;

		if(interestTextView != null) {
			setDrawableRes(background, interestTextView);
		}
	}

	private void setDrawableRes(int res, View view) {
		// Only positive ids are applied. 0 and -1 leave the current background in place.
		if (res > 0) {
			view.setBackgroundResource(res);
		}
	}

	public void showNumberOfUsers(boolean showNumberOfUsers) {
		this.showNumberOfUsers = showNumberOfUsers;
	}
}
