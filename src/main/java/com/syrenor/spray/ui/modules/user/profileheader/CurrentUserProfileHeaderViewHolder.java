/*
 * Holds the CurrentUserHeaderView found under profile_header in an inflated row and rebinds it
 * with each new model through setUserData.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

public class CurrentUserProfileHeaderViewHolder extends ListItemViewHolder<ProfileHeaderView.UserHeaderData> {
    private CurrentUserHeaderView userProfileHeaderView;

    public CurrentUserProfileHeaderViewHolder(View itemView) {
        super(itemView);
        // The cast requires the row layout to place a CurrentUserHeaderView at this id.
        userProfileHeaderView = (CurrentUserHeaderView) itemView.findViewById(R.id.profile_header);
    }

    @Override
    public void loadNewModel(ProfileHeaderView.UserHeaderData model) {
        userProfileHeaderView.setUserData(model);
    }
}
