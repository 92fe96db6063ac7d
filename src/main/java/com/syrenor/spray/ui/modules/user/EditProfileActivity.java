package com.syrenor.spray.ui.modules.user;

import android.content.Intent;
import android.os.Bundle;

import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_edit_profile)
public class EditProfileActivity extends BaseActivity {
    EditProfileFragment editFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            editFragment = (EditProfileFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
        if (editFragment == null) {
            setCurrentFragment();
        } else {
            setModeAndUser();
        }
    }

    private void setCurrentFragment() {
        editFragment = new EditProfileFragment();
        setModeAndUser();
        // Allows the commit even after state has been saved. A fresh fragment is only created when
        // none was restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, editFragment).commitAllowingStateLoss();
    }

    /** A restored fragment keeps its views' state but not its mode and user, which are set again. */
    private void setModeAndUser() {
        // A missing "edit_mode" key inside existing extras yields 0, which matches neither mode
        // the fragment handles.
        if (getIntent() != null && getIntent().getExtras() != null) {
            editFragment.setMode(getIntent().getExtras().getInt("edit_mode"));
        } else {
            // default to editing an existing profile
            editFragment.setMode(2);
        }
        editFragment.setUserToDisplay((UserParse) ParseUser.getCurrentUser());
    }

    @Override
    protected void onAccountImageSaved(boolean success) {
        if (editFragment != null) {
            editFragment.onImageUploaded(success);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets Parse finish a Facebook link that was started from the fragment.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
