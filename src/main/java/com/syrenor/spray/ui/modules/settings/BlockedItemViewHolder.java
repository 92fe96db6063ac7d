/*
 * Binds a blocked User to a row, showing the display name that Utils computes and an avatar built
 * from the user's thumbnail URL and name.
 */
package com.syrenor.spray.ui.modules.settings;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;

public class BlockedItemViewHolder extends ListItemViewHolder<User> {

    private AvatarView avatarView;
    private TextView text;

    public BlockedItemViewHolder(View itemView) {
        super(itemView);
        avatarView = (AvatarView) itemView.findViewById(R.id.item_settings_blocked_contact_avatar_iv);
        text = (TextView) itemView.findViewById(R.id.item_settings_blocked_contact_name_tv);
    }

    @Override
    public void loadNewModel(User item) {
        // Each view is looked up by id and may be missing from the inflated layout, so both are
        // null-checked before use.
        if (text != null) {
            text.setText(Utils.getDisplayNameForUser(item, text.getContext()));
        }
        if (avatarView != null) {
            String urlAvatar = UserUtils.getUserThumbnailImageUrl(item);

            // The avatar gets the raw display name as its text alongside the image URL, unlike the
            // label above, which uses the computed name.
            avatarView.setText(item.getDisplayName());
            avatarView.setImage(urlAvatar);
        }


    }
}
