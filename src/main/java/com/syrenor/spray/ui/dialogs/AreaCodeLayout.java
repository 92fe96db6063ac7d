/*
 * Supplies the area-code row layout for a RecyclingListAdapter and wraps each inflated row in a
 * CodeAreaItemViewHolder. It accepts only CodeArea objects, which are the items
 * DialogChooseAreaCode puts in its list.
 */
package com.syrenor.spray.ui.dialogs;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.api.CodeArea;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class AreaCodeLayout implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.listitem_area_code;
    }

    @Override
    public ListItemViewHolder<?> getViewHolder(View layout) {
        return new CodeAreaItemViewHolder(layout);
    }

    @Override
    public boolean isHandled(Object object) {
        return object instanceof CodeArea;
    }
}
