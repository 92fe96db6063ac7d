/*
 * Tells the recycling list adapter to show Header items with the header row layout, wrapped in a
 * HeaderItemViewHolder. It claims only objects that are Header instances, and it implements the
 * raw Layout type.
 */
package com.syrenor.spray.ui.widget.header;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class HeaderLayout implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.view_header_item;
    }

    @Override
    public ListItemViewHolder<Header> getViewHolder(View view) {
        return new HeaderItemViewHolder(view);
    }

    @Override
    public boolean isHandled(Object o) {
        return o instanceof Header;
    }
}
