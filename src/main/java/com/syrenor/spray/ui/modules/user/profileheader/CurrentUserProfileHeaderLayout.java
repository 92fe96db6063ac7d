/*
 * Adapter layout entry that renders a header model with profile_header_recycler_item_layout and
 * binds it through CurrentUserProfileHeaderViewHolder.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class CurrentUserProfileHeaderLayout implements RecyclingListAdapter.Layout {
    @Override
    public int getLayoutId() {
        return R.layout.profile_header_recycler_item_layout;
    }

    @Override
    public ListItemViewHolder<ProfileHeaderView.UserHeaderData> getViewHolder(View v) {
        return new CurrentUserProfileHeaderViewHolder(v);
    }

    @Override
    public boolean isHandled(Object model) {
        // Accepts every UserHeaderData, the same test UserProfileHeaderLayout uses, so the model
        // type alone does not choose between the two.
        return model instanceof ProfileHeaderView.UserHeaderData;
    }
}
