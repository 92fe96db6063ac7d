/*
 * Holds the UserProfileHeaderView found under profile_header in an inflated row and rebinds it
 * with each new model through setUserData.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

public class UserProfileHeaderViewHolder extends ListItemViewHolder<ProfileHeaderView.UserHeaderData> {
    private UserProfileHeaderView userProfileHeaderView;

    public UserProfileHeaderViewHolder(View itemView) {
        super(itemView);
        // The cast needs a UserProfileHeaderView or a subclass at this id, so a row holding
        // CurrentUserHeaderView also passes.
        userProfileHeaderView = (UserProfileHeaderView) itemView.findViewById(R.id.profile_header);
    }

    @Override
    public void loadNewModel(ProfileHeaderView.UserHeaderData model) {
        userProfileHeaderView.setUserData(model);
    }
}
