/*
 * Shows whether a user has a Facebook or Twitter account linked and, for the signed-in user,
 * toggles the link on tap. setUserAndType must run before anything else uses userParse: it
 * converts the User, stores the social type and calls updateIcon. updateIcon picks the on or off
 * icon and, for the current user only, enables clicks. onClick disables the button, maps the
 * provider and the current link state to an action code, and hands it to SocialUtils. The
 * completion subscriber from SocialUtils refreshes the icon and re-enables clicks. Selecting the
 * user details tab also refreshes the icon once a user is set.
 */
package com.syrenor.spray.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.TabType;
import com.syrenor.spray.util.OnCompleteSubscriber;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.SocialUtils;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import roboguice.RoboGuice;

import rx.subjects.BehaviorSubject;

/**
 * A widget that deals with social linking and a social media value for a given {@code User}.
 */

public class SocialToggleButton extends ImageButton implements View.OnClickListener {

    /**
     * A new subscriber is made per action. On success it refreshes the icon and re-enables the
     * button; on error it runs the base error handling and re-enables the button without changing
     * the icon.
     */
    private OnCompleteSubscriber<Void> getCompleteSubscriber() {
        return new OnCompleteSubscriber<Void>() {
            @Override
            public void completed() {
                updateIcon();
                setClickable(true);
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                setClickable(true);
            }
        };
    }

    /**
     * An enum, containing all the social providers.
     */
    public enum SocialType {
        FACEBOOK, TWITTER
    }

    private User user;
    private UserParse userParse;
    private SocialType socialType;
    /**
     * Injected with the SelectedTab binding; the subscription made in init delivers every tab
     * change to this button.
     */
    @Inject @SelectedTab
    private BehaviorSubject<TabType> selectedTab;

    /**
     * Cached by updateIcon and returned by isLinked.
     */
    private boolean linked;

    // region Constructors

    public SocialToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SocialToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SocialToggleButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        RoboGuice.getInjector(getContext()).injectMembers(this);

        selectedTab.subscribe(new OnNextSubscriber<TabType>() {
            @Override
            public void next(TabType tabType) {
                if (tabType == TabType.USER_DETAILS) {
                    // Skips the refresh until setUserAndType has run, since updateIcon needs
                    // userParse and socialType.
                    if (userParse != null) {
                        updateIcon();
                    }
                }
            }
        });
    }

    // endregion

    @Override
    public void onClick(View view) {
        setClickable(false);
        // Actions: 13 link Facebook, 14 unlink Facebook, 15 link Twitter, 16 unlink Twitter
        int type = 0;
        // When authType matches this button's provider, the method returns without an action, and
        // the setClickable(false) above stays in effect.
        String authType = ((UserParse) ParseUser.getCurrentUser()).getAuthType();
        switch (socialType) {
            case FACEBOOK:
                if (authType != null && authType.equals(SocialProvider.AUTH_TYPE_FACEBOOK)) {
                    return;
                } else {
                    // The current link state picks the opposite action: a current user not yet
                    // linked to Facebook gets 13.
                    type = ParseFacebookUtils.isLinked((UserParse) ParseUser.getCurrentUser()) ?
                            14 : 13;
                }
                break;
            case TWITTER:
                if (authType != null && authType.equals(SocialProvider.AUTH_TYPE_TWITTER)) {
                    return;
                } else {
                    type = ParseTwitterUtils.isLinked((UserParse) ParseUser.getCurrentUser()) ?
                            16 : 15;
                }
                break;
            default:
            }
        // getContext() must be an Activity here, otherwise the cast throws ClassCastException.
        new SocialUtils().checkInternetConnectionAndRunAction(type, (Activity) getContext(), getCompleteSubscriber());
    }

    /**
     * Set the {@code User} and social media for which to show the social value. Also updates the icon.
     *
     * @param user   the user in question
     * @param social the {@code SocialType} you need to display/process. {@code FACEBOOK} or {@code TWITTER}.
     */
    public void setUserAndType(User user, SocialType social) {
        this.user = user;
        this.userParse = new UserTransformer().createFrom(user);
        socialType = social;

        updateIcon();
    }

    private void updateIcon() {
        setVisibility(View.VISIBLE);

        // The comparison with the signed-in user decides where the link state comes from and
        // whether the button takes clicks.
        final boolean isCurrentUser = userParse.equals(UserParse.getCurrentUser());

        switch (socialType) {
            case TWITTER:
                // For the current user the link state comes from Parse. For other users a
                // non-blank Twitter id counts as linked, so an id made only of spaces shows the
                // off icon.
                linked = isCurrentUser ?
                        ParseTwitterUtils.isLinked(UserParse.getCurrentUser()) :
                        user.getTwitterId() != null && user.getTwitterId().trim().length() > 0;

                setImageResource(isLinked() ?
                        R.drawable.ic_btn_twitter_on :
                        R.drawable.ic_btn_twitter_off);

                break;
            case FACEBOOK:
                linked = isCurrentUser ?
                        ParseFacebookUtils.isLinked(UserParse.getCurrentUser()) :
                        user.getFacebookId() != null && user.getFacebookId().trim().length() > 0;

                setImageResource(isLinked() ?
                        R.drawable.ic_settings_btn_on :
                        R.drawable.ic_btn_fb_off);

                break;
            default:
                break;
        }
        // updateIcon registers the click listener only for the current user; for other users it
        // only sets the icon.
        if (isCurrentUser) {
            setOnClickListener(this);
            setClickable(true);
        }
    }

    public boolean isLinked() {
        return linked;
    }
}
