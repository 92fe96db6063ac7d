/*
 * Asks the user to type a verification code sent to a phone number and compares it with the
 * expected code held in mCode. The caller sets the number, the code and a handler before the view
 * is created. Accepting a matching code reports true to the handler and dismisses, which in turn
 * reports the dismissal. While the field is empty, the accept button switches to resending, which
 * generates and texts a new code. When SMS is unavailable, the field starts prefilled with the
 * expected code.
 */
package com.syrenor.spray.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.spray.IsSmsAvailable;
import com.syrenor.spray.ObservableActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import roboguice.fragment.RoboDialogFragment;

public class DialogEnterCode extends RoboDialogFragment implements View.OnClickListener {

	private DialogEnterCodeHandler dialogEnterCodeHandler;
    private EditText editText;
    private CustomTextView numberTextView;
    private String mNumber;
    /**
     * Stays -1 until setCode or resendCode supplies a code.
     */
    private int mCode = -1;

    @IsSmsAvailable
    @Inject private Boolean isSmsAvailable;

    private Button acceptButton;

    /**
     * True while the field is empty. It decides whether the accept button resends or checks.
     */
    private boolean isCodeEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_enter_code, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListenerForButton(R.id.btn_accept, view);
		setListenerForButton(R.id.btn_cancel, view);

		editText = (EditText) view.findViewById(R.id.edit_text_number);

        // Without SMS the field is prefilled with mCode, for example "4821", so accepting succeeds
        // straight away. The watcher is attached afterwards, so this text does not trigger it.
        if (!isSmsAvailable) {
            isCodeEmpty = false;
            editText.setText(String.valueOf(mCode));
        }
		editText.addTextChangedListener(mWatcher);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Go action runs the same check as the accept button and ignores
				// the resend mode.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					checkCode();
					handled = true;
				}
				return handled;
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the soft keyboard to stay visible while the code field has focus.
				if (hasFocus) {
					getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

        acceptButton = (Button) view.findViewById(R.id.btn_accept);

		numberTextView = (CustomTextView) view.findViewById(R.id.enter_code_phone_number);
		numberTextView.setText(mNumber);
	}

	private void setListenerForButton(int btnAccept, View view) {
		Button btn = (Button) view.findViewById(btnAccept);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
	}

	private void checkCode() {
		if (editText != null) {
			String number = editText.getText().toString();
			// This emptiness test does not trim, but the comparison below does. With mCode 4821,
			// the input " 4821 " passes. The input "   " passes this test and then fails the
			// match.
			if (number != null && number.length() != 0) {
				hideKeyboard();
				if (editText.getText().toString().trim().equals(String.valueOf(mCode))) {
					if (dialogEnterCodeHandler != null) {
						dialogEnterCodeHandler.onEnterCodeResult(true);
					}
					// dismiss also triggers onDismiss, so the handler gets onEnterCodeResult(true)
					// followed by onDialogDismissed. A failed match never reports false; it only
					// shows an error.
					dismiss();
				} else {
					editText.setError(getString(R.string.wrong_code));
				}
			} else {
				editText.setError(getString(R.string.wrong_code));
			}
		}
	}

	private void hideKeyboard() {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature has to be requested before the dialog's content is set, which is why
		// it happens right after the dialog is built.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

    TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (editText != null) {
				// Any edit clears the wrong-code error shown by checkCode.
				editText.setError(null);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
            if (editText != null && editText.getText().toString().isEmpty()) {
                isCodeEmpty = true;
                acceptButton.setText(R.string.resend_code);
            } else {
                isCodeEmpty = false;
                acceptButton.setText(R.string.accept);
            }
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;
			case R.id.btn_accept: {
                if (isCodeEmpty) {
                    resendCode();
                } else {
                    checkCode();
                }
				break;
			}
		}
	}

    private void resendCode() {
        // The new code replaces mCode at once, so a code sent earlier no longer matches. The host
        // activity must be an ObservableActivity, whose bindToLifecycle wraps the send. The toasts
        // check getActivity because the result may arrive after the fragment is detached.
        mCode = CloudCode.generateCode();

        ((ObservableActivity)getActivity())
                .bindToLifecycle(CloudCode.sendCodeText(mNumber, mCode, getActivity()))
                .subscribe(new OnNextSubscriber<Void>() {
                    @Override
                    public void completed() {
                    }

                    @Override
                    public void error(Throwable e) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.sms_code_not_send), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void next(java.lang.Void aVoid) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.sms_code_send_again), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including Cancel and a successful check.
		if (dialogEnterCodeHandler != null) {
			dialogEnterCodeHandler.onDialogDismissed();
		}
		super.onDismiss(dialog);
	}

    public void setDialogEnterCodeHandler(DialogEnterCodeHandler dialogEnterCodeHandler) {
        this.dialogEnterCodeHandler = dialogEnterCodeHandler;
    }

    public void setCode(int mCode) {
        this.mCode = mCode;
    }

	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}


    public interface DialogEnterCodeHandler {
		void onEnterCodeResult(boolean result);
		void onDialogDismissed();
	}

}
