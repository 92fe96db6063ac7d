/*
 * Base for a message input bar. Subclasses supply the text field and buttons through the protected
 * fields and route clicks here, and send requests go to a listener. onSendClicked disables the
 * send and photo buttons and hands over the text. onMessageSending plays a sound and keeps the
 * buttons disabled, and onMessageSend re-enables them. clearEditText empties the field and
 * re-enables it.
 */
package com.syrenor.spray.ui.widget.messagebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.util.Utils;

public abstract class MessageBottomView extends FrameLayout implements View.OnClickListener {

    protected EditText editTextMessage;
    protected View sendButton;
    protected View photoButton;

    protected BottomMessageViewListener bottomMessageViewListener;

    public MessageBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageBottomView(Context context) {
        super(context);
    }

    protected void onSendClicked() {
        if (editTextMessage == null) {
            Log.w("", "editTextMessage is null");
            return;
        }
        // Whitespace-only text is cleared, so the listener receives an empty string rather than
        // spaces. Non-blank text is passed on untrimmed.
        if (editTextMessage.getText().toString().trim().length() == 0) {
            editTextMessage.setText("");
        }
        if (bottomMessageViewListener != null) {
            // The controls stay disabled until onMessageSend is called. Without a listener nothing
            // is disabled and nothing is sent.
            setSendControlsEnable(false);
            bottomMessageViewListener.onSendClicked(editTextMessage.getText().toString());
        }
    }

    public void onMessageSending() {
        if (editTextMessage == null) {
            Log.w("", "editTextMessage is null");
            return;
        }

        if (bottomMessageViewListener != null) {
            Utils.playSound(getContext(), R.raw.note2_4);
            setSendControlsEnable(false);
        }

        // Only the SprayMessageBottomView subclass also locks the text field; clearEditText
        // unlocks it.
        if (this instanceof SprayMessageBottomView) {
            editTextMessage.setEnabled(false);
        }
    }

    public void clearEditText() {
        editTextMessage.setText("");
        editTextMessage.setEnabled(true);
    }

    public void onMessageSend() {
        setSendControlsEnable(true);
    }

    public void setHintMessage(@StringRes int hint) {
        if (editTextMessage != null) {
            editTextMessage.setHint(hint);
        }
    }

    public void setBottomMessageViewListener(BottomMessageViewListener bottomMessageViewListener) {
        this.bottomMessageViewListener = bottomMessageViewListener;
    }

    /**
     * Each button is skipped if its field is null, so subclasses may leave either one unset.
     */
    private void setSendControlsEnable(boolean value) {
        if (sendButton != null) {
            sendButton.setEnabled(value);
        }
        if (photoButton != null) {
            photoButton.setEnabled(value);
        }
    }

    public interface BottomMessageViewListener {
        void onSendClicked(String message);

        void onBitmapSelected(Bitmap image);

        void onKeyboardShow();
    }
}
