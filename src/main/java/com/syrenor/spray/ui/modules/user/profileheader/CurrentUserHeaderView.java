/*
 * Shows the signed-in user's own profile header. It reuses the other-user header it extends, but
 * replaces that header's tab setup. setUserData calls prepareUserTabLayout, which builds two tabs
 * once (interests at position 0, connected users at 1) and switches the visible list when a tab is
 * picked. Attaching to the window loads up to 200 followed users into the shared user list. Counts
 * from both loads reach the tab badges through setNumberOfElements.
 */
package com.syrenor.spray.ui.modules.user.profileheader;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.TabListener;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.UserPropertyTabView;
import com.syrenor.spray.ui.widget.group.interests.InterestsGroupView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;

import java.util.List;

public class CurrentUserHeaderView extends UserProfileHeaderView {

    private TabLayout tabLayout;
    private CustomTextView profileTypeLTextView;
    /**
     * Tab views are indexed by INTERESTS (0) and CONNECTED (1) and filled by setTab in the order
     * tabs are added; setTab is called twice, so the third slot stays empty.
     */
    private UserPropertyTabView[] tabs;
    private InterestsGroupView userInterestView;

    public CurrentUserHeaderView(Context context) {
        super(context);
        // This is assigned only after super(...) returns, so it is still null while init runs from
        // the base constructor; init must not touch tabs.
        this.tabs = new UserPropertyTabView[3];
    }

    public CurrentUserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tabs = new UserPropertyTabView[3];
    }

    public CurrentUserHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.tabs = new UserPropertyTabView[3];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This reads selectedUser, so setUserData must have run before the view is attached.
        loadUserList();
    }

    private void loadUserList() {
        int limit = 200;
        int offset = 0;
        bindToLifecycle(userSync.loadFollowings(selectedUser, offset, limit)).subscribe(new OnNextSubscriber<List<User>>() {
            @Override
            public void next(List<User> users) {
                // The connected count is the size of the loaded list (offset 0, limit 200). A full
                // list may be capped, so then the user's following count is kept when it is larger.
                if (users != null && getContext() != null) {
                    groupView.feedListWithData(users);
                    // For example, 150 loaded users give 150; 200 loaded with a following count of
                    // 350 give 350; 200 loaded with a count of 180 give 200.
                    setNumberOfElements(CONNECTED, users.size() < limit ? users.size()
                            : Math.max(users.size(), selectedUser.getNumberOfFollowing()));
                }
            }
        });
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        userInterestView = (InterestsGroupView) findViewById(R.id.userInterestView);
        findViewById(R.id.followersLabelTextView).setOnClickListener(this);
        findViewById(R.id.userSeparator).setVisibility(VISIBLE);
        tabLayout.setVisibility(VISIBLE);
        profileTypeLTextView = (CustomTextView) findViewById(R.id.profileTypeLTextView);
    }

    @Override
    protected void prepareUserTabLayout(final User user) {
        findViewById(R.id.editProfileTextView).setVisibility(VISIBLE);
        findViewById(R.id.followButtonView).setVisibility(GONE);
        // Tabs are built only on the first bind; later setUserData calls reuse them and only
        // refresh counts and lists.
        if (tabLayout.getTabCount() == 0) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            setTab(UserPropertyTabView.TypeOfView.INTERESTS);
            setTab(UserPropertyTabView.TypeOfView.CONNECTED);
            setTabLayoutChildPadding();
        }
        groupView.hideCategoryName();
        groupView.setVisibility(View.GONE);
        userInterestView.setVisibility(View.VISIBLE);
        userInterestView.hideCategoryName();
        // Shows the stored following count at once; the loaded list later replaces it through
        // setNumberOfElements.
        tabs[CONNECTED].setNumber(user.getNumberOfFollowing());
        loadInterests(userInterestView);

        // Position 0 shows the interests view and any other position shows the user list; setting
        // the listener on each bind replaces the earlier one.
        tabLayout.setOnTabSelectedListener(new TabListener() {
            @Override
            public void tabSelected(TabLayout.Tab tab) {
                userInterestView.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                groupView.setVisibility(tab.getPosition() != 0 ? View.VISIBLE : View.GONE);
            }
        });

        profileTypeLTextView.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setNumberOfElements(int kindOfList, int size) {
        super.setNumberOfElements(kindOfList, size);
        // kindOfList must be 0 or 1, and prepareUserTabLayout must already have created that tab.
        tabs[kindOfList].setNumber(size);
    }

    private void setTab(UserPropertyTabView.TypeOfView typeOfView) {
        // The slot index is the current tab count, and the argument below is evaluated before
        // addTab runs, so both reads give the same index: 0 on the first call, 1 on the second.
        tabs[tabLayout.getTabCount()] = new UserPropertyTabView(getContext(), typeOfView);
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabs[tabLayout.getTabCount()]));
    }

    private void setTabLayoutChildPadding() {
        if (tabLayout != null && tabLayout.getChildCount() > 0) {
            // the first child of the TabLayout holds the tab views
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); ++i) {
                // Removes the default padding of every tab container so the custom tab views fill
                // it.
                tabStrip.getChildAt(i).setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.followersLabelTextView:
                // Tells bus subscribers the followers label was tapped; this override replaces the
                // parent's onClick, so no other view ids are handled here.
                EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(21).build());
                break;
        }
    }
}
