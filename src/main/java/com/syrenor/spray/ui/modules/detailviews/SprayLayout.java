/*
 * Pairs list_item_spray_details with SprayViewHolder for SprayAdapterItem entries in the recycling
 * list adapter; its item test matches SprayCommentLayout's, so both accept the same items.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class SprayLayout implements RecyclingListAdapter.Layout<SprayAdapterItem> {
    @Override
    public int getLayoutId() {
        return R.layout.list_item_spray_details;
    }

    @Override
    public ListItemViewHolder<SprayAdapterItem> getViewHolder(View view) {
        return new SprayViewHolder(view);
    }

    @Override
    public boolean isHandled(Object item) {
        return item instanceof SprayAdapterItem;
    }
}
