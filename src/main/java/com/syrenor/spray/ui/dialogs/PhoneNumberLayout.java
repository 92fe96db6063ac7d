/*
 * Supplies the phone-number row layout for a RecyclingListAdapter and wraps each inflated row in a
 * PhoneNumberItemViewHolder. It accepts any String as an item it handles.
 */
package com.syrenor.spray.ui.dialogs;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class PhoneNumberLayout implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.listitem_phone_number;
    }

    @Override
    public ListItemViewHolder<?> getViewHolder(View layout) {
        return new PhoneNumberItemViewHolder(layout);
    }

    @Override
    public boolean isHandled(Object object) {
        return object instanceof String;
    }
}
