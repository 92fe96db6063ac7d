/*
 * Shows a fixed delete-confirmation dialog with OK and Cancel buttons, and passes whichever button
 * is pressed to an optional listener. The fragment itself is the click listener for both buttons,
 * so every press goes through onClick. onClick reports the button and then closes the dialog.
 */
package com.syrenor.spray.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syrenor.spray.R;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private OnAlertClickListener onAlertClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(R.string.dialog_message_delete_item);
        alertDialogBuilder.setPositiveButton(R.string.ok, this);
        alertDialogBuilder.setNegativeButton(R.string.cancel, this);
        // Create the AlertDialog object and return it
        return alertDialogBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog,int which){
        // The listener is optional. With none set, a press still dismisses the dialog. which is
        // the DialogInterface button constant, for example BUTTON_POSITIVE for OK.
        if(onAlertClickListener!=null)
            onAlertClickListener.onButtonClick(which);
        dialog.dismiss();
    }

    public void setOnAlertClickListener(OnAlertClickListener onAlertClickListener) {
        this.onAlertClickListener = onAlertClickListener;
    }

    public interface OnAlertClickListener {
        void onButtonClick(int which);
    }
}
