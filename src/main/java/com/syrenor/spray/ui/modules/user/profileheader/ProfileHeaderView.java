/*
 * Base header view for a user profile. init inflates the shared layout, injects dependencies and
 * finds the common views. setUserData fills the name, about text and social buttons, then hands
 * the user to the subclass's prepareUserTabLayout. loadInterests fetches the selected user's
 * interests into a given group view and reports the count through setNumberOfElements, which does
 * nothing here; an empty result may start a one-time Facebook likes download. Loads are bound to
 * the view's lifecycle, and an earlier interest load is cancelled before a new one starts.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.sync.InterestSync;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.BindToLifecycleFrameView;
import com.syrenor.spray.ui.widget.SocialToggleButton;
import com.syrenor.spray.ui.widget.group.interests.InterestsGroupView;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;
import com.syrenor.spray.ui.widget.group.userslist.UsersGroupView;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.ParseFacebookUtils;

import java.util.List;

import roboguice.RoboGuice;

import rx.Subscription;

public abstract class ProfileHeaderView extends BindToLifecycleFrameView implements View.OnClickListener{

    @Inject
    protected InterestSync interestSync;

    /**
     * These are used as indices into subclass tab arrays and as the kind passed to
     * setNumberOfElements.
     */
    protected final int INTERESTS = 0;
    protected final int CONNECTED = 1;
    protected User selectedUser;
    private TextView nameText;
    private TextView aboutText;
    private SocialToggleButton facebookButton;
    private SocialToggleButton twitterButton;
    protected UsersGroupView groupView;
    /**
     * Set once a Facebook likes download starts and never reset, so each view starts at most one
     * download.
     */
    private boolean isUpdatingFacebookLikes = false;
    private Subscription userSubscription;
    private Subscription interestSubscription;

    public ProfileHeaderView(Context context) {
        super(context);
        // init is overridable and runs from the constructor, so subclass overrides execute before
        // the subclass's own field initializers and constructor bodies.
        init(context);
    }

    public ProfileHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.profile_header, this);
        // injectMembers works on the runtime class, so @Inject fields declared by subclasses are
        // filled here too, before their init code uses them.
        RoboGuice.getInjector(getContext()).injectMembers(this);
        nameText = (TextView) findViewById(R.id.nameText);
        aboutText = (TextView) findViewById(R.id.aboutText);
        facebookButton = (SocialToggleButton) findViewById(R.id.facebook_btn);
        twitterButton = (SocialToggleButton) findViewById(R.id.twitter_btn);
        groupView = (UsersGroupView) findViewById(R.id.followersGridView);
    }

    public void setUserData(ProfileHeaderView.UserHeaderData userData) {
        if (userSubscription != null) {
            userSubscription.unsubscribe();
        }

        // The user must be set before prepareUserTabLayout, which reads it directly or through
        // loadInterests.
        selectedUser = userData.getUser();
        nameText.setText(selectedUser.getDisplayName());
        aboutText.setText(selectedUser.getAbout());
        facebookButton.setUserAndType(selectedUser, SocialToggleButton.SocialType.FACEBOOK);
        twitterButton.setUserAndType(selectedUser, SocialToggleButton.SocialType.TWITTER);
        prepareUserTabLayout(selectedUser);
    }

    protected abstract void prepareUserTabLayout(User user);

    protected void loadInterests(final InterestsGroupView interestsGroupView) {
        if (interestSubscription != null) {
            interestSubscription.unsubscribe();
        }
        // Offset 0 and limit 200, so at most 200 interests are shown and counted.
        interestSubscription =
                bindToLifecycle(interestSync.loadUserInterests(selectedUser, 0, 200))
                .subscribe(new OnNextSubscriber<List<Interest>>() {
                    @Override
                    public void next(List<Interest> interests) {
                        if (interests.size() > 0) {
                            interestsGroupView.setVisibility(VISIBLE);
                            interestsGroupView.feedListWithData(Stream.of(interests)
                                    .map(SelectableInterest::new)
                                    .collect(Collectors.toList()));
                            setNumberOfElements(INTERESTS, interests.size());
                        } else {
                            // The download starts only when the signed-in Parse user is linked to
                            // Facebook and has granted the likes permission.
                            if (ParseFacebookUtils.isLinked(UserParse.getCurrentUser()) && getContext() != null) {
                                if (SocialProvider.hasUserFacebookPermission(getContext(), SocialProvider.FACEBOOK_PERMISSION_LIKES)) {
                                    if (!isUpdatingFacebookLikes) {
                                        isUpdatingFacebookLikes = true;
                                        new SocialProvider(getContext()).initialDownloadingLikesFromFacebook();
                                    }
                                }
                            }
                            // The view is hidden whenever the list is empty, whether or not a
                            // download was started.
                            interestsGroupView.setVisibility(GONE);
                        }
                    }
                });
    }

    protected void setNumberOfElements(int kindOfList, int size) {

    }

    /**
     * Pairs the user to show with an int type supplied by the caller.
     */
    public static class UserHeaderData {
        private User user;
        private int type;

        public UserHeaderData(User user, int type) {
            this.user = user;
            this.type = type;
        }

        public User getUser() {
            return user;
        }

        public int getType() {
            return type;
        }
    }
}
