/*
 * Row layout for both Header and Footer items in the blocked contacts list, inflating the footer
 * view and wrapping it in BlockedContactsFooterViewHolder.
 */
package com.syrenor.spray.ui.modules.settings;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.Footer;
import com.syrenor.spray.ui.widget.header.Header;

public class BlockedContactsFooter implements RecyclingListAdapter.Layout {

    @Override
    public int getLayoutId() {
        return R.layout.item_settings_blocked_contacts_footer;
    }

    @Override
    public ListItemViewHolder<?> getViewHolder(View v) {
        return new BlockedContactsFooterViewHolder(v);
    }

    @Override
    public boolean isHandled(Object item) {
        // Headers use the same view; the holder hides its text for them.
        return item instanceof Header || item instanceof Footer;
    }
}
