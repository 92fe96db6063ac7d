/*
 * Holds the avatar and text views of a UserParse list row. They are looked up once in the
 * constructor, so that binding a model later does not have to search the row's view tree again.
 */
package com.syrenor.spray.ui.modules.maintabs.contacts;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;

public class FriendItemViewHolder extends ListItemViewHolder<UserParse> {

    private AvatarView avatarView;
    private TextView text;

    public FriendItemViewHolder(View itemView) {
        super(itemView);
        avatarView = (AvatarView)itemView.findViewById(R.id.imageAvatar);
        text = (TextView)itemView.findViewById(R.id.text);
    }

    @Override
    public void loadNewModel(UserParse model) {

    }
}
