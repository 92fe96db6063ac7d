/*
 * Shows a phone number from an inflated layout and forwards taps on its dial button to a
 * registered handler. setNumber both stores the number and writes it to the text view. onClick
 * calls IPhoneNumberViewHandler.onDialNumber only when a number has been set and a handler is
 * registered. The callback carries no number, so the handler must already know it.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrenor.spray.R;

/**
 * Use this view when showing phone numbers. It has a dial button next to the number.
 */
public class PhoneNumberView extends FrameLayout implements View.OnClickListener {

    // region Constructors

    public PhoneNumberView(Context context) {
        super(context);
        init();
    }


    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public PhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // endregion

    private void init() {
        // Inflating with this view as root attaches the layout's views as children, so the
        // findViewById lookups here and in setNumber search them.
        LayoutInflater.from(getContext()).inflate(R.layout.phone_number_view, this);

        ImageButton btn = (ImageButton) findViewById(R.id.btnDial);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
    }

    private String phoneNumber = null;

    public void setNumber(String number) {
        phoneNumber = number;
        TextView text = (TextView) findViewById(R.id.phoneNumber);
        if (text != null) {
            text.setText(number);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDial:
                // Both checks must pass: with no number (including after setNumber(null)) or with
                // no handler, the tap does nothing.
                if (phoneNumber != null && iPhoneNumberViewHandler != null) {
                    iPhoneNumberViewHandler.onDialNumber();
                }
                break;

            default:
                break;
        }
    }

    private IPhoneNumberViewHandler iPhoneNumberViewHandler = null;


    public IPhoneNumberViewHandler getiPhoneNumberViewHandler() {
        return iPhoneNumberViewHandler;
    }


    public void setiPhoneNumberViewHandler(IPhoneNumberViewHandler iPhoneNumberViewHandler) {
        this.iPhoneNumberViewHandler = iPhoneNumberViewHandler;
    }


    public interface IPhoneNumberViewHandler {
        void onDialNumber();
    }

}
