/*
 * Adapter layout entry that claims Header items, inflates spray_box_header_view_layout for them
 * and binds it through SprayBoxHeaderItemViewHolder.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.header.Header;

public class SprayBoxHeaderLayout implements RecyclingListAdapter.Layout {
    @Override
    public int getLayoutId() {
        return R.layout.spray_box_header_view_layout;
    }

    @Override
    public ListItemViewHolder<Header> getViewHolder(View root) {
        return new SprayBoxHeaderItemViewHolder(root);
    }

    @Override
    public boolean isHandled(Object item) {
        // Only Header instances match, so spray items are left to the adapter's other layouts.
        return item instanceof Header;
    }
}
