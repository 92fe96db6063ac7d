/*
 * Shows another user's profile header: block and follow buttons, a send-message button, interests
 * shared with the signed-in user, and users the two have in common. init runs from the base
 * constructor, finds these views and wires a subject that enables or disables the send button.
 * Each setUserData call reaches prepareUserTabLayout, which loads block and follow status, cancels
 * earlier common-interest and common-user loads, and starts new ones bound to the lifecycle.
 * Tapping the send button finds or creates a chat with the selected user.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.R;
import com.syrenor.spray.business.sync.BlockedUserSync;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.FollowUserSync;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.BlockButton;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.FollowToggleButton;
import com.syrenor.spray.ui.widget.group.interests.InterestsGroupView;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.UserUtils;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.subjects.PublishSubject;

public class UserProfileHeaderView extends ProfileHeaderView {

    @Inject
    protected UserSync userSync;

    @Inject
    protected CurrentUser currentUserSubject;

    @Inject
    private ChatSync chatSync;
    @Inject
    private BlockedUserSync blockedUserSync;
    @Inject
    private FollowUserSync followUserSync;

    /**
     * None of these fields has an initializer, because init assigns them during the super
     * constructor and an initializer would run afterwards and overwrite them.
     */
    private BlockButton blockButton;
    private FollowToggleButton followToggleButton;
    private Button sendMessageButton;
    private InterestsGroupView commonInterestView;
    /**
     * Handed to RoomUtils.findOrCreateChat; each boolean it carries sets whether the send button
     * is enabled, and an error re-enables the button.
     */
    private PublishSubject<Boolean> openChatSubject;
    private CustomTextView userCommonInterestsLabel;
    private CustomTextView profileTypeLTextView;
    private Subscription commonInterestsSubscription;
    private Subscription commonUsersSubscription;

    public UserProfileHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UserProfileHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserProfileHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        blockButton = (BlockButton) findViewById(R.id.blockView);
        followToggleButton = (FollowToggleButton) findViewById(R.id.followToggleButton);
        sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
        commonInterestView = (InterestsGroupView) findViewById(R.id.commonInterestsView);
        userCommonInterestsLabel = (CustomTextView) findViewById(R.id.userCommonInterestsLabel);
        profileTypeLTextView = (CustomTextView) findViewById(R.id.profileTypeLTextView);
        groupView.setVisibility(VISIBLE);
        openChatSubject = PublishSubject.create();
        openChatSubject.subscribe(new OnNextSubscriber<Boolean>() {
            @Override
            public void next(Boolean aBoolean) {
                sendMessageButton.setEnabled(aBoolean);
            }

            @Override
            public void error(Throwable t) {
                super.error(t);
                // Re-enabled on error so the button is not left disabled after a failed chat
                // lookup.
                sendMessageButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void prepareUserTabLayout(User loadedUser) {
        blockButton.setCurrentUser(currentUserSubject);
        blockButton.setBlockedUserSync(blockedUserSync);
        blockButton.loadStatusWithUser(loadedUser);
        // A new subject is created for each bind and given to the follow button as its state
        // observable.
        PublishSubject<User> followChangeSubject = PublishSubject.create();
        followToggleButton.setFollowUserSync(followUserSync);
        followToggleButton.setCurrentUser(currentUserSubject);
        followToggleButton.setStateObservable(followChangeSubject);
        followToggleButton.loadStatusWithUser(loadedUser);
        if (commonInterestsSubscription != null) {
            commonInterestsSubscription.unsubscribe();
        }
        // toBlocking().first() blocks the calling thread until the current user emits; at most 100
        // common interests are requested.
        commonInterestsSubscription = bindToLifecycle(interestSync.loadCommonInterests(loadedUser, currentUserSubject.get().toBlocking().first(), 100)).subscribe(new OnNextSubscriber<List<Interest>>() {
            @Override
            public void next(List<Interest> interests) {
                // The view is shown on every result, including an empty list.
                commonInterestView.setVisibility(VISIBLE);
                commonInterestView.feedListWithData(Stream.of(interests)
                        .map(SelectableInterest::new)
                        .collect(Collectors.toList()));
            }
        });
        if (commonUsersSubscription != null) {
            commonUsersSubscription.unsubscribe();
        }
        commonUsersSubscription = bindToLifecycle(userSync.loadCommonUsers(loadedUser)).subscribe(new OnNextSubscriber<List<User>>() {
            @Override
            public void next(List<User> users) {
                // Fills the shared user list inherited from the base view, which init made
                // visible.
                groupView.feedListWithData(users);
            }
        });
        // This re-assigns selectedUser, already set by setUserData; findOrCreateRoom reads it when
        // the button is tapped.
        setUserProperties(loadedUser);
        profileTypeLTextView.setVisibility(UserUtils.isOfficialProfile(loadedUser) ? VISIBLE : GONE);
    }

    private void setUserProperties(User loadedUser) {
        selectedUser = loadedUser;
        // Hides the own-profile edit link and shows the follow controls, the reverse of what
        // CurrentUserHeaderView does.
        findViewById(R.id.editProfileTextView).setVisibility(GONE);
        findViewById(R.id.followButtonView).setVisibility(VISIBLE);
        commonInterestView.hideCategoryName();
        sendMessageButton.setOnClickListener(this);
        userCommonInterestsLabel.setVisibility(VISIBLE);
        groupView.hideCategoryName();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.sendMessageButton:
                findOrCreateRoom();
                break;
        }
    }

    private void findOrCreateRoom() {
        // Starts a chat lookup for only the selected user and passes openChatSubject so the
        // outcome can toggle the send button.
        RoomUtils.findOrCreateChat(Collections.singletonList(selectedUser), currentUserSubject.get().toBlocking().first(), chatSync, openChatSubject);
    }
}
