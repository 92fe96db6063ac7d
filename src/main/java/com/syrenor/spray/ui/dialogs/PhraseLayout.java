/*
 * Supplies the listitem_mms row layout for a RecyclingListAdapter and wraps each inflated row in a
 * SingleStringListItem. It accepts only DictStarter items, and getViewHolder narrows its return
 * type to a holder typed for DictStarter.
 */
package com.syrenor.spray.ui.dialogs;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.DictStarter;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.SingleStringListItem;

public class PhraseLayout implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.listitem_mms;
    }

    @Override
    public ListItemViewHolder<DictStarter> getViewHolder(View layout) {
        return new SingleStringListItem(layout);
    }

    @Override
    public boolean isHandled(Object object) {
        return object instanceof DictStarter;
    }
}
