package com.syrenor.spray;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that hands on the whole new text after each change.
 */
public abstract class Watcher implements TextWatcher {

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
