/*
 * Extends SprayView with Facebook and Twitter share buttons and a strip of joined-user avatars,
 * held in protected fields that only subclasses assign; each use here checks for null first.
 * setModel lets SprayView bind the item, then adjusts these extras. onClick routes share-button
 * taps to SocialProvider together with the injected SpraySync. destroy releases the extras after
 * SprayView's own cleanup.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.spray.business.sync.SpraySync;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.peoplejoinedview.PeopleJoinedAvatarView;
import com.syrenor.spray.ui.widget.sprayview.SprayView;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

public abstract class DetailsSprayView extends SprayView {

    /**
     * Injected rather than passed in, and used only as an argument to the SocialProvider share
     * calls in onClick.
     */
    @Inject
    private SpraySync spraySync;

    protected PeopleJoinedAvatarView peopleJoinedAvatarView;
    protected CustomButton detailsFacebookButton;
    protected CustomButton detailsTwitterButton;

    public DetailsSprayView(Context context) {
        super(context);
    }

    public DetailsSprayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsSprayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setModel(SprayAdapterItem sprayAdapterItem) {
        super.setModel(sprayAdapterItem);

        // INVISIBLE, not GONE, keeps the button's space in the layout, so the view keeps its shape
        // for users whose Parse account is not linked to that network.
        if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()) && detailsFacebookButton != null) {
            detailsFacebookButton.setVisibility(INVISIBLE);
        }
        if (!ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()) && detailsTwitterButton != null) {
            detailsTwitterButton.setVisibility(INVISIBLE);
        }
        if(peopleJoinedAvatarView != null) {
            // userDao comes from SprayView; the avatar strip gets the room id of the item just
            // bound.
            peopleJoinedAvatarView.setUserDaoAndSprayId(userDao, sprayAdapterItem.getRoom().getId());
        }
    }


    private SocialProvider.ISocialProvider iSocialProvider = new SocialProvider.ISocialProvider() {
        @Override
        public void onMissingPermission(Room room, String action) {

        }

        @Override
        public void onActionSend() {

        }

        @Override
        public void onError(Throwable t) {

        }
    };

    @Override
    protected void onClick(Spray spray, User currentUser, View view) {
        // SprayView handles the click first; the switch below only adds sharing for the listed
        // view ids, and any other id falls through with nothing more done.
        super.onClick(spray, currentUser, view);

        switch (view.getId()) {
            // Facebook share buttons
            case 2131689711:
            case 2131689731:
                SocialProvider.interactWithFacebook(spray, SocialProvider.FACEBOOK_ACTION_SEND, spraySync, iSocialProvider, getContext());
                break;
            // Twitter share buttons
            case 2131689712:
            case 2131689732:
                // The tweet body is the text of spray.syreNorMessage(), so that call must return a
                // message for this spray.
                SocialProvider.sendTweet(spray.syreNorMessage().getText(), spray, spraySync, getContext(), iSocialProvider);
                break;
        }
    }

    @Override
    protected void destroy() {
        super.destroy();
        // Each field is detached and nulled after use, so a second destroy call skips these steps
        // instead of touching released views.
        if (detailsFacebookButton != null) {
            detailsFacebookButton.setOnClickListener(null);
            detailsFacebookButton = null;
        }

        if (detailsTwitterButton != null) {
            detailsTwitterButton.setOnClickListener(null);
            detailsTwitterButton = null;
        }

        if(peopleJoinedAvatarView != null) {
            peopleJoinedAvatarView.destroy();
            peopleJoinedAvatarView = null;
        }
    }
}
