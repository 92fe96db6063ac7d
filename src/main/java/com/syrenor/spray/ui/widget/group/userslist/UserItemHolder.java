/*
 * Binds one User to a list row. The constructor looks up the avatar and name views once.
 * loadNewModel fills them for each user and sets a click handler that posts a selection event
 * carrying that user on the shared event bus.
 */
package com.syrenor.spray.ui.widget.group.userslist;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.UserUtils;

public class UserItemHolder extends ListItemViewHolder<User> {

    private AvatarView avatarView;
    private TextView userNameTextView;

    public UserItemHolder(View itemView) {
        super(itemView);
        avatarView = (AvatarView) itemView.findViewById(R.id.avatar_view);
        userNameTextView = (TextView) itemView.findViewById(R.id.user_name_text_view);
        avatarView.showStroke();
    }

    @Override
    public void loadNewModel(final User user) {
        // The avatar image is reset with 0 before the new user's text and image are set, because
        // the holder is reused across users.
        avatarView.setImage(0);

        userNameTextView.setText(user.getDisplayName());
        avatarView.setText(user.getDisplayName());
        avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this call's user and replaces any earlier one, so a reused
                // row posts only the user it was bound to last.
                BaseEvent e = new BaseEvent.BaseEventBuilder(13).selectedUser(user).build();
                EventBusProvider.getInstance().post(e);
            }
        });
    }
}
