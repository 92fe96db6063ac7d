/*
 * Builds plain-text ACTION_SEND intents and starts them through the given context: one carries a
 * spray's text plus its web link, the other a fixed app-invitation string.
 */
package com.syrenor.spray.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.syrenor.spray.R;
import com.syrenor.spray.util.socialmedia.SocialProvider;

public class ShareManager {

    public static void shareSpray(String sprayContent, String identifier, Context cnt) {
        String link = SocialProvider.getLinkToWebSpray(identifier, cnt);
        // A blank line separates content and link: "hi" with link L becomes "hi\n\nL".
        String textToShare = sprayContent + '\n' + '\n' +  link;
        share(textToShare, cnt);
    }

    public static void shareApp(Context cnt) {
        String textToShare = cnt.getResources().getString(R.string.registered_user_share_app);
        share(textToShare, cnt);
    }

    private static void share(String textToShare, Context cnt) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

        // When no app can handle the intent, the exception is only logged and the user sees
        // nothing.
        try {
            cnt.startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
