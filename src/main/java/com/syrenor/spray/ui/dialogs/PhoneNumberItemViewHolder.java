/*
 * Shows one phone number string in a list row's text view, which is looked up once when the holder
 * is built. A null number leaves the row's current text as it was.
 */
package com.syrenor.spray.ui.dialogs;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

public class PhoneNumberItemViewHolder extends ListItemViewHolder<String> {

    private TextView phoneNumber;

    public PhoneNumberItemViewHolder(View itemView) {
        super(itemView);
        phoneNumber = (TextView) itemView.findViewById(R.id.textview_phone_number);

    }

    @Override
    public void loadNewModel(String number) {
        if (phoneNumber != null && number != null) {
            phoneNumber.setText(number);
        }
    }
}
