package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.UserUtils;

/**
 * One member row of a group: avatar and name of an app user or of a phone contact.
 */
public class UserListView extends FrameLayout {

    private AvatarView avatarView;
    private TextView nameTextView;

    public UserListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_user_list, this);
        avatarView = (AvatarView) findViewById(R.id.user_list_avatar);
        nameTextView = (TextView) findViewById(R.id.user_list_name);
    }

    public void setUserData(User user) {
        nameTextView.setText(user.getDisplayName());
        avatarView.setText(user.getDisplayName());
        avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));
    }

    /**
     * A contact's photo path is a local image URI.
     */
    public void setUserData(ContactUser contactUser) {
        nameTextView.setText(contactUser.getName());
        avatarView.setText(contactUser.getName());
        avatarView.setImage(contactUser.getPhotoPath());
    }
}
