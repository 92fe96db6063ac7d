/*
 * Adapter layout entry that renders a header model with user_profile_header_recycler_item_layout
 * and binds it through UserProfileHeaderViewHolder.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class UserProfileHeaderLayout implements RecyclingListAdapter.Layout {
    @Override
    public int getLayoutId() {
        return R.layout.user_profile_header_recycler_item_layout;
    }

    @Override
    public ListItemViewHolder<ProfileHeaderView.UserHeaderData> getViewHolder(View v) {
        return new UserProfileHeaderViewHolder(v);
    }

    @Override
    public boolean isHandled(Object model) {
        // Accepts every UserHeaderData, the same test CurrentUserProfileHeaderLayout uses.
        return model instanceof ProfileHeaderView.UserHeaderData;
    }
}
