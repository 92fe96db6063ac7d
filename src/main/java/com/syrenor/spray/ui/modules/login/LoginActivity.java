/*
 * Shows the login screen by putting a LoginFragment into the frame of a single-fragment layout.
 */
package com.syrenor.spray.ui.modules.login;

import android.os.Bundle;

import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.R;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment);

        // Only on first creation, because after a restore the fragment manager brings the fragment
        // back and a replace would drop it.
        if (savedInstanceState == null) {
            showFrag();
        }
    }

    private void showFrag() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, new LoginFragment()).commit();
    }
}
