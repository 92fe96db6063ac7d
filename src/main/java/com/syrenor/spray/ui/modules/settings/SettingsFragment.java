/*
 * Builds the main settings screen from OptionInSettingsView rows. Each row is set up by a
 * SettingsSetter built from a numeric option code and the cached current user. The Facebook and
 * Twitter link rows get their codes from whether the Parse current user is linked to each network.
 * The row for the network used to sign in is disabled. Link rows are refreshed when the view is
 * created and again whenever the selected-tab subject reports SETTINGS after a resume, and the
 * home action goes back.
 */
package com.syrenor.spray.ui.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.TabType;
import com.syrenor.spray.ui.widget.OptionInSettingsView;
import com.syrenor.spray.ui.widget.SelectedTab;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.inject.Inject;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class SettingsFragment extends ObservableFragment {
    @SelectedTab
    @Inject
    private BehaviorSubject<TabType> selectedTab;
    @Inject
    private CurrentUser currentUser;
    /**
     * Set asynchronously in onCreate. If it has not emitted before onViewCreated, the
     * SettingsSetters receive null for the user.
     */
    private User currentUserValue;
    private OptionInSettingsView linkFacebook;
    private OptionInSettingsView linkTwitter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onOptionsItemSelected to receive the home action.
        setHasOptionsMenu(true);
        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_SETTINGS);
        currentUser.get().subscribe(new SafeAction(new Action1() {
            @Override
            public void call(final Object o) {
                currentUserValue = (User) o;
            }
        }));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each row id is paired with a numeric code that is passed to SettingsSetter; a row id
        // missing from the layout is skipped by the null check in setOptionValue.
        setOptionValue(view, R.id.settings_account, 1);
        setOptionValue(view, R.id.settings_faq, 3);
        setOptionValue(view, R.id.settings_terms_of_user, 9);
        setOptionValue(view, R.id.settings_privacy_policy, 10);
        setOptionValue(view, R.id.settings_community_guidlines, 11);
        setOptionValue(view, R.id.settings_blocked_contacts, 4);
        setOptionValue(view, R.id.settings_notifications, 8);
        setOptionValue(view, R.id.settings_recent_location, 12);
        linkFacebook = (OptionInSettingsView) view.findViewById(R.id.settings_link_with_facebook);
        linkTwitter = (OptionInSettingsView) view.findViewById(R.id.settings_link_with_twitter);
        setSocialLinkedStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A BehaviorSubject replays its latest value to a new subscriber, so if SETTINGS is
        // already selected the link rows refresh as soon as the fragment resumes.
        bindToLifecycle(selectedTab).subscribe(new OnNextSubscriber<TabType>() {
            @Override
            public void next(TabType tabType) {
                if (tabType == TabType.SETTINGS) {
                    setSocialLinkedStatus();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        // Returns true for every item, marking even unhandled items as consumed.
        return true;
    }

    public void setSocialLinkedStatus() {
        // Does nothing until onViewCreated has found both link rows.
        if (linkFacebook != null && linkTwitter != null) {
            // Only the row matching the sign-in auth type is disabled; nothing here re-enables a
            // row, and an unknown auth type leaves both rows as they are.
            final String authType = ((UserParse) ParseUser.getCurrentUser()).getAuthType();
            if(authType != null){
                if (authType.equals(SocialProvider.AUTH_TYPE_FACEBOOK)) {
                    linkFacebook.setItemEnable(false);
                } else if (authType.equals(SocialProvider.AUTH_TYPE_TWITTER)) {
                    linkTwitter.setItemEnable(false);
                }
            }
            final boolean isLinkWithTwitter = ParseTwitterUtils.isLinked(ParseUser.getCurrentUser());
            final boolean isLinkWithFacebook = ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
            // Each row chooses between two codes by linked state: Facebook gets 14 when linked and
            // 13 otherwise, and Twitter gets 16 when linked and 15 otherwise.
            setOptionValue(linkFacebook, isLinkWithFacebook ? 14 : 13);
            setOptionValue(linkTwitter, isLinkWithTwitter ? 16 : 15);
        }
    }

    /**
     * Looks up a row by id inside the given view and delegates to the overload below.
     */
    private void setOptionValue(final View view, final int id, final int settingsSetterValue) {
        final OptionInSettingsView optionView = (OptionInSettingsView) view.findViewById(id);
        setOptionValue(optionView, settingsSetterValue);
    }

    private void setOptionValue(final OptionInSettingsView optionInSettingsView, final int settingsSetterValue) {
        if (optionInSettingsView != null) {
            // The SettingsSetter captures currentUserValue at call time, so a user that arrives
            // later is not reflected until this runs again.
            optionInSettingsView.setValues(new SettingsSetter.SettingsSetterBuilder(getActivity(), settingsSetterValue, currentUserValue).build(), null);
        }
    }
}
