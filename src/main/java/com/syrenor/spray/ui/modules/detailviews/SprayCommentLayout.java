/*
 * Tells the recycling list adapter to inflate list_item_message for SprayAdapterItem entries and
 * bind them through SprayCommentViewHolder.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class SprayCommentLayout implements RecyclingListAdapter.Layout<SprayAdapterItem> {

    @Override
    public int getLayoutId() {
        return R.layout.list_item_message;
    }

    @Override
    public ListItemViewHolder<SprayAdapterItem> getViewHolder(View view) {
        return new SprayCommentViewHolder(view);
    }

    @Override
    public boolean isHandled(Object item) {
        // The same test SprayLayout uses, so both layouts accept every SprayAdapterItem.
        return item instanceof SprayAdapterItem;
    }
}
