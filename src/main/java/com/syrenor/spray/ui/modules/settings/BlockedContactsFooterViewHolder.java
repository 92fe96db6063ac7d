/*
 * Binds the blocked-contacts footer row: shows the footer message for a Footer item and collapses
 * the text for any other item, such as a Header.
 */
package com.syrenor.spray.ui.modules.settings;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.Footer;

public class BlockedContactsFooterViewHolder extends ListItemViewHolder<Object> {

    private final TextView footerTextView;

    public BlockedContactsFooterViewHolder(View itemView) {
        super(itemView);
        footerTextView = (TextView) itemView.findViewById(R.id.item_settings_blocked_contacts_footer_tv);
    }

    @Override
    public void loadNewModel(Object item) {
        if (item instanceof Footer) {
            footerTextView.setVisibility(View.VISIBLE);
            footerTextView.setText(R.string.blocked_contacts_footer);
        } else{
            // GONE rather than INVISIBLE, so a header row takes no space.
            footerTextView.setVisibility(View.GONE);
        }
    }
}
