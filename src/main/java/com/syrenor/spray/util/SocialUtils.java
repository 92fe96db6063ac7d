package com.syrenor.spray.util;

import android.app.Activity;
import android.widget.Toast;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.ui.dialogs.DialogHandler;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;

public class SocialUtils {

	/**
     * If the user is connected to the internet the function will execute the passed onDoAction method
     * If the user is NOT connected to the internet a disabled internet messages will show to the user
     * @param currentAction the value of the action to be run
     * @param activity the current activity, used for the SHOW DIALOG method
     * @param onDoAction the method used to handle the current action if the user is connected to the internet
     */
    public void checkInternetConnectionAndRunAction(int currentAction, final Activity activity, final OnCompleteSubscriber<Void> onDoAction) {
        // check if the user is connected
        if(Utils.isConnection(activity) == false) {
            // the user is NOT connected
            Toast.makeText(activity, R.string.disabled_internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            // the user is connected
            SocialProvider socialProvider = new SocialProvider(activity);

            // run the requested action
            switch (currentAction) {
                // facebook -> link
                case 13:
                    // check if the user is already linked with facebook
                    if(ParseFacebookUtils.isLinked(UserParse.getCurrentUser()) == false) {
                        // the user is NOT linked to facebook
                        socialProvider.linkUserWithFacebook(activity).subscribe(onDoAction);
                    }

                    break;

                // facebook -> unlink
                case 14:
                    DialogHandler.showConfirmationDialog(() -> socialProvider.unlinkUserWithFacebook().subscribe(onDoAction), R.string.are_you_sure, activity);
                    break;

                // twitter -> link
                case 15:
                    checkTwitterLink(socialProvider, onDoAction, activity);
                    break;

                // twitter -> unlink
                case 16:
                    DialogHandler.showConfirmationDialog(() -> socialProvider.unlinkUserWithTwitter().subscribe(onDoAction), R.string.are_you_sure, activity);
                    break;

                default:
                    break;
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////// PRIVATE METHODS //////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private void checkTwitterLink(SocialProvider socialProvider, OnCompleteSubscriber<Void> onDoAction, Activity activity) {
        // check if the user is already linked to twitter
        if(ParseTwitterUtils.isLinked(UserParse.getCurrentUser()) == false) {
            // the user is NOT linked to twitter
            socialProvider.linkUserWithTwitter(activity).subscribe(onDoAction);
        }
    }
}
