/*
 * Shows the contact invite list once contact access is available. On Android M and above, the list
 * fragment is added only after READ_CONTACTS is granted, either already or through the permission
 * request answered in onRequestPermissionsResult. Earlier versions add it at once. Invite events
 * of type 25 from list rows are forwarded to the fragment.
 */
package com.syrenor.spray.ui.modules.invite;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.util.BaseEvent;

public class InviteActivity extends BaseActivity {

    private InviteUserListFragment inviteListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        // Below M, the permission is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkContactsPermission();
        else
            setInviteListFragment();
    }

    private void setInviteListFragment() {
        inviteListFragment = new InviteUserListFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_invite_container, inviteListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onEvent(BaseEvent e) {
        super.onEvent(e);
        switch (e.getTypeOfEvent()) {
            case 25: // invite the contact from the list item
                // inviteListFragment is set only after setInviteListFragment has run, so this
                // relies on rows existing, which requires the fragment.
                inviteListFragment.inviteContactUser(e.getContactUser());
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkContactsPermission() {
        if(checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_CONTACTS}, 1);
        else
            setInviteListFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-checks the permission itself rather than reading grantResults. If it is denied, no
        // fragment is added and the screen stays empty.
        if(requestCode == 1 && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED)
            setInviteListFragment();
    }
}
