/*
 * Binds one User to a row with a name label, an avatar and a button for going private, and turns
 * clicks on the avatar or the button into events on the shared event bus. The signed-in user given
 * at construction decides whether the button shows: it is hidden on that user's own row.
 */
package com.syrenor.spray.ui.modules.userjoined;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.UserUtils;

public class UserJoinedViewHolder extends ListItemViewHolder<User> implements View.OnClickListener {

    private User currentUser;
    private final TextView textView;
    private final AvatarView avatarView;
    private final CustomButton goPrivateButton;
    /**
     * The last user bound by loadNewModel; click events carry this user.
     */
    private User user;

    public UserJoinedViewHolder(View itemView, User currentUser) {
        super(itemView);
        this.currentUser = currentUser;
        textView = (TextView) itemView.findViewById(R.id.list_item_user_join_contact_name);
        avatarView = (AvatarView) itemView.findViewById(R.id.list_view_item_user_joined_avatar);
        avatarView.setOnClickListener(this);
        goPrivateButton = (CustomButton) itemView.findViewById(R.id.list_view_item_user_joined_go_private_button);
        goPrivateButton.setOnClickListener(this);
    }

    @Override
    public void loadNewModel(User user) {
        // A null model is ignored, so the row keeps showing whatever was bound before.
        if (user != null) {
            this.user = user;
            if (null != textView) {
                if (null != user.getDisplayName()) {
                    textView.setText(user.getDisplayName());
                } else {
                    textView.setText("");
                }
            }
            if (null != avatarView) {
                avatarView.setText(user.getDisplayName());
                // A null URL hides the previous user's picture on a recycled row.
                avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));
            }
            // Uses User.equals, so an equal copy of the signed-in user also hides the button, not
            // only the same object.
            if (user.equals(currentUser)) {
                goPrivateButton.setVisibility(View.GONE);
            } else {
                goPrivateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // This holder listens to both views, so the clicked view's id tells the two sources apart;
        // any other id posts nothing.
        switch (v.getId()) {
            case R.id.list_view_item_user_joined_avatar:
                onClickAction(13);
                break;
            case R.id.list_view_item_user_joined_go_private_button:
                onClickAction(27);
                break;
        }
    }

    private void onClickAction(int typeOfEvent) {
        // Builds the event with the given type and the bound user, then posts it on the app-wide
        // bus.
        BaseEvent baseEventBuilder = new BaseEvent.BaseEventBuilder(typeOfEvent)
                .selectedUser(user)
                .build();
        EventBusProvider.getInstance().post(baseEventBuilder);
    }
}
