/*
 * Binds one friend row from either a selectable user or a user with distance, filling in the name,
 * avatar and badges. Because holders are reused, each bind first resets the text color, the logo,
 * the selection mark and the stored user before applying the new item. A tap on the avatar posts
 * an event carrying the bound user to the shared event bus, unless the row is a phone contact
 * without an account.
 */
package com.syrenor.spray.ui.modules.friends;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.realm.models.UserWithDistance;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.UserUtils;

import java.util.Date;

public class FriendViewHolder extends ListItemViewHolder<Object> {

	// One week in milliseconds
	private static final long WEEK_IN_MILLIS = 604800000L;

	private TextView textView;
	private AvatarView avatarView;
	private final ImageView spraySmallLogotype;
	private final ImageView selectedIcon;
	/**
	 * Holds the user from the latest bind; the avatar listener reads this field when tapped, not
	 * when the listener is created.
	 */
	private User user;

	public FriendViewHolder(View itemView) {
		super(itemView);
		this.textView = (TextView)itemView.findViewById(R.id.item_name_textView);
		this.avatarView = (AvatarView)itemView.findViewById(R.id.item_avatar_view);
		this.spraySmallLogotype = (ImageView) itemView.findViewById(R.id.item_spray_logotype_image);
		this.selectedIcon = (ImageView) itemView.findViewById(R.id.item_selected_icon);
	}

	@Override
	public void loadNewModel(Object model) {
		// Resets the color to black so the gray of a previous stale-location row doesn't carry
		// over.
		textView.setTextColor(textView.getContext().getResources().getColor(android.R.color.black));
		user = null;
		String contactUserAvatarPath = null;
		View.OnClickListener avatarOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event is built at tap time from the user field, so it always names the user
				// most recently bound to this row.
				BaseEvent e = new BaseEvent.BaseEventBuilder(13).selectedUser(user).build();
				EventBusProvider.getInstance().post(e);
			}
		};
		spraySmallLogotype.setVisibility(View.VISIBLE);
		selectedIcon.setVisibility(View.GONE);
		if (model instanceof SelectableUser) {
			user = ((SelectableUser) model).getUser();
			selectedIcon.setVisibility(((SelectableUser) model).isSelected() ? View.VISIBLE : View.GONE);
			SelectableUser user1 = (SelectableUser) model;
			// Phone contacts without an account
			if (user1.getType() == 2) {
				spraySmallLogotype.setVisibility(View.GONE);
				avatarOnClickListener = null;
			}
			if (user1.getContactUser() != null && user1.getContactUser().getPhotoPath() != null) {
				contactUserAvatarPath = user1.getContactUser().getPhotoPath();
			}
		} else if (model instanceof UserWithDistance) {
			user = ((UserWithDistance) model).getUser();
			// If last location updated date is before 7 days (one week)
			if (user.getLastLocation() != null && new Date(System.currentTimeMillis() - WEEK_IN_MILLIS).after(user.getLastLocation().getUpdatedAt())) {
				textView.setTextColor(textView.getContext().getResources().getColor(R.color.gray_dark));
			}
		}
		// Reached by any other model type, or by a model whose user is null.
		if (user == null) {
			throw new IllegalArgumentException("illegal object set to list item");
		}
		textView.setText(user.getDisplayName());
		avatarView.setText(user.getDisplayName());
		avatarView.setViewBackground(R.drawable.ic_circle);
		// A phone contact's photo path takes precedence over the thumbnail URL derived from the
		// user.
		if (contactUserAvatarPath != null) {
			avatarView.setImage(contactUserAvatarPath);
		} else {
			avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));
		}
		// For phone contacts the listener is null, which also clears any listener left over from
		// an earlier bind.
		avatarView.setOnClickListener(avatarOnClickListener);
	}
}
