/*
 * Activity base that forwards picked pictures to its message fragment and opens the account screen
 * of a user chosen through an event. Subclasses set messageFragment, and while it is null any
 * picked picture is dropped.
 */
package com.syrenor.spray.ui.modules;

import android.content.Intent;
import android.graphics.Bitmap;

import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.user.UserAccountActivity;
import com.syrenor.spray.util.BaseEvent;
import com.google.inject.Inject;

public class ActivityWithMessage extends BaseActivity
{
    protected FragmentWithMessages messageFragment;

    @Inject
    private CurrentUser currentUser;

    @Override
    protected void pictureSelected(Bitmap bmp)
    {
        if (messageFragment != null)
        {
            messageFragment.onPictureSelected(bmp);
        }
    }

    @Override
    public void onEvent(BaseEvent e)
    {
        super.onEvent(e);
        // Events of type 13 carry a selected user; the superclass handler has already seen every
        // event.
        switch (e.getTypeOfEvent())
        {
            case 13:
                showUserDetails(e.getSelectedUser());
                break;
        }
    }

    protected void showUserDetails(User user)
    {
        // A null user or the signed-in user itself opens nothing, so only other people's accounts
        // are shown.
        if (user != null && !user.equals(currentUser.get()))
        {
            Intent intent = new Intent(this, UserAccountActivity.class);
            intent.putExtra("userId", user.getId());
            startActivity(intent);
        }
    }
}
