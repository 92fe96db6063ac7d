/*
 * Binds a CustomContact to one list row. The constructor looks up the avatar and text views once,
 * and each model load writes the contact's name into both views and its image URI into the avatar.
 */
package com.syrenor.spray.ui.modules.maintabs.contacts;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.CustomContact;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;

public class ContactItemViewHolder extends ListItemViewHolder<CustomContact> {

    private AvatarView avatarView;
    private TextView mText;

    public ContactItemViewHolder(View itemView) {
        super(itemView);
        avatarView = (AvatarView) itemView.findViewById(R.id.imageAvatar);
        mText = (TextView) itemView.findViewById(R.id.text);
    }

    @Override
    public void loadNewModel(CustomContact model) {
        // A null model leaves both views showing whatever they already held, and a view missing
        // from the row layout is skipped.
        if (model!=null) {
            if (mText!=null) {
                mText.setText(model.getName());
            }
            if (avatarView!=null) {
                avatarView.setText(model.getName());
                avatarView.setImage(model.getImageUri());
            }
        }
    }
}
