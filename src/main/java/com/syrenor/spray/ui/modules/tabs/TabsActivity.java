/*
 * Runs the app's five-page swipe screen: a view pager and a custom tab strip (settings, user,
 * spray box radar, inbox, contacts), kept in step through shared Rx subjects. onCreate must build
 * the pager before the tabs, because the tab strip attaches to the pager. It then subscribes to
 * subjects that switch pages, show or hide the full-screen radar bar and react to location
 * changes. Location checks run on create, on resume and after a permission result, and each
 * publishes 0, 1 or 2 on the location-permission subject. Bus events reaching onEvent are routed
 * to other activities, to fragments from the tabs adapter, or to the read-indicator store.
 */
package com.syrenor.spray.ui.modules.tabs;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.syrenor.spray.BaseActivity;
import com.syrenor.spray.FullScreenRadarVisibility;
import com.syrenor.spray.LocationIssueViewHandler;
import com.syrenor.spray.LocationPermission;
import com.syrenor.spray.NewMessageUpdate;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.SprayBoxRadarViewVisibility;
import com.syrenor.spray.SprayTabLayoutOnSwipe;
import com.syrenor.spray.api.MessageApi;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.business.location.LocationService;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.realm.dao.RoomReadIndicatorDao;
import com.syrenor.spray.realm.models.RoomReadIndicator;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.friends.FriendsFragment;
import com.syrenor.spray.ui.modules.invite.InviteActivity;
import com.syrenor.spray.ui.modules.login.LoginActivity;
import com.syrenor.spray.ui.modules.maintabs.TabType;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomsFragment;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayBoxFragment;
import com.syrenor.spray.ui.modules.settings.SettingsActivity;
import com.syrenor.spray.ui.modules.settings.SettingsFragment;
import com.syrenor.spray.ui.modules.spray.SprayActivity;
import com.syrenor.spray.ui.modules.user.EditProfileActivity;
import com.syrenor.spray.ui.modules.user.UserAccountActivity;
import com.syrenor.spray.ui.modules.user.UserFragment;
import com.syrenor.spray.ui.widget.ColorAnimationView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.SelectedTab;
import com.syrenor.spray.ui.widget.radars.RadarView;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.OnCompleteSubscriber;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.ShareManager;
import com.syrenor.spray.util.SocialUtils;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;
import com.parse.ParseFacebookUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Page positions 0 to 4 are fixed: tabViews, getTabTypeForPosition, setIconForChatTab and every
 * adapter lookup in onEvent and onActivityResult assume settings, user, spray box, inbox, contacts
 * in that order.
 */
public class TabsActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int EDIT_PROFILE_ACTIVITY_REQUEST = 1;
    private static final int SPRAY_ACTIVITY_REQUEST = 2;
    /**
     * Matched only in onRequestPermissionsResult, so it is read separately from the activity
     * request codes above.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1;
    private View tabLayoutBottomLineView;
    private CustomSprayTabLayout tabLayout;
    private CustomViewPager viewPager;
    private TabsAdapter tabsAdapter;

    /**
     * Holds 1 while the full-screen radar is up (top bar shown, paging off, tab strip hidden) and
     * 2 after it is dismissed. It is null until the first emission, which hideFullScreenRadar
     * checks.
     */
    @FullScreenRadarVisibility
    @Inject
    private BehaviorSubject<Integer> fullScreenRadarVisibility;

    @LocationIssueViewHandler
    @Inject
    private BehaviorSubject<Boolean> locationIssueViewHandler;

    /**
     * checkLocationIfIsOn publishes 0 when location is on and 1 when it is off;
     * checkLocationPermission publishes 2 while permissions are being requested.
     */
    @LocationPermission
    @Inject
    private BehaviorSubject<Integer> locationPermissionObservable;

    /**
     * Carries a swipe direction that switchTab turns into a page step.
     */
    @SprayTabLayoutOnSwipe
    @Inject
    private PublishSubject<Integer> sprayTabLayoutOnSwipe;

    @SprayBoxRadarViewVisibility
    @Inject
    private BehaviorSubject<RadarView.RadarViewState> sprayBoxRadarViewVisibility;

    /**
     * Receives the TabType of each selected page; observeChat reads its current value and filters
     * it for the inbox.
     */
    @SelectedTab
    @Inject
    private BehaviorSubject<TabType> selectedTab;

    /**
     * Carries message-update timestamps in milliseconds, compared against the stored inbox-dot
     * date.
     */
    @NewMessageUpdate
    @Inject
    private PublishSubject<Long> messageUpdateSubject;

    @Inject
    private CurrentUser currentUser;

    @Inject
    private RoomApi roomApi;

    @Inject
    private MessageApi messageApi;

    @Inject
    private RoomReadIndicatorDao roomReadIndicatorDao;

    private CustomTopBarView topBar;

    /**
     * Indexed by page position, with the radar view at index 2. Entries stay null until loadTabs
     * fills them, which is why the scroll listener null-checks each one.
     */
    private ColorAnimationView tabViews[] = new ColorAnimationView[5];
    private RadarView radarView;
    /**
     * Read and cleared in checkLocationPermissions; while false, that method only refreshes the
     * location-on state.
     */
    private boolean wasLocationIssueUpdated = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        // The pager must exist first: loadTabs calls setupWithViewPager on it and creates tabs
        // from its adapter.
        loadViewPager();
        loadTabs();

        checkAccessToLocation();
        manageFirstLaunchActions();
        tabLayoutBottomLineView = findViewById(R.id.tabLayoutBottomLineDivider);

        // Subscriptions are bound to the activity lifecycle, so they stop when the activity is
        // torn down.
        bindToLifecycle(sprayTabLayoutOnSwipe).subscribe(new OnNextSubscriber<Integer>(){
            @Override
            public void next(Integer integer) {
                switchTab(integer);
            }
        });
        // Any emission, true or false, reruns the permission check and location refresh.
        bindToLifecycle(locationIssueViewHandler).subscribe(new OnNextSubscriber<Boolean>() {
            @Override
            public void next(Boolean aBoolean) {
                onLocationOnOff();
            }
        });

        //topbar
        topBar = (CustomTopBarView) findViewById(R.id.customTopBarView);
        // The top bar only appears in full-screen radar mode, so its right button leaves that
        // mode.
        topBar.setCustomTopBarListener(new CustomTopBarListener() {
            @Override
            public void onRightButtonClick(CustomButton rightButton) {
                hideFullScreenRadar();
            }
        });
        // Hidden at start and shown only through fullScreenRadarVisibility.
        topBar.setVisibility(View.GONE);

         // A BehaviorSubject replays its latest value to a new subscriber, so if a value was
         // already published this runs at once with the current radar state.
         bindToLifecycle(fullScreenRadarVisibility).subscribe(new OnNextSubscriber<Integer>() {
             @Override
             public void next(Integer integer) {
                 // The tab strip and its divider stay visible for every value except 1. Only
                 // values 1 and 2 touch the top bar and paging.
                 int visibility = View.VISIBLE;
                 if (topBar != null) {
                  if (integer == 1) {
                         topBar.showWithAnimation();
                         viewPager.setPagingEnabled(false);
                  } else if (integer == 2) {
                         topBar.hideWithAnimation();
                         viewPager.setPagingEnabled(true);
                  }
                 }
                 if (integer == 1) {
                    visibility = View.INVISIBLE;
                 }
                 if (tabLayout != null ) {
                    tabLayout.setVisibility(visibility);
                 }
                 if (tabLayoutBottomLineView != null) {
                     tabLayoutBottomLineView.setVisibility(visibility);
                 }
             }
        });
    }

    /**
     * && binds tighter than ||, so below Android M permissions are not checked at all; from M on,
     * both fine and coarse location must be granted before the service starts.
     */
    private void onLocationOnOff() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationService.class));
            checkLocationIfIsOn();
        }
    }

    private void manageFirstLaunchActions() {
        // Runs only on the first launch of a new app version: the user follows the team account
        // and gets a tutorial message.
        if (SettingsManager.getInstance(this).isAppNewVersionRunForTheFirstTime()) {
            CloudCode.followUser(UserUtils.syreNorTeamUser(TabsActivity.this), TabsActivity.this);
            // first() takes one user and completes. A null user skips the tutorial message.
            currentUser.get().first().subscribe(new SafeAction<>(new Action1<User>() {
                @Override
                public void call(User user) {
                    if (user != null) {
                        RoomUtils.sendTutorialPrivateMessage(roomApi, TabsActivity.this, messageApi, user);
                    }
                }
            }));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so location state is
        // rechecked after the user returns from system settings.
        checkLocationPermissions();
        observeChat();
        // The true value is ignored; the emission only triggers onLocationOnOff through the
        // subscription made in onCreate.
        locationIssueViewHandler.onNext(true);

        // Activated here and deactivated in onPause, so app-events logging covers only foreground
        // time.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

    /**
     * When the flag is set, it is cleared and the full check runs, which may request permissions
     * again. Otherwise the location-on state is refreshed only if permission is already held, or
     * the device is below M.
     */
    private void checkLocationPermissions() {
        if (wasLocationIssueUpdated) {
            wasLocationIssueUpdated = false;
            checkAccessToLocation();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
            checkLocationIfIsOn();
        }
    }

    private void observeChat() {
        // Shows the animated new-message icon on the inbox tab when an update is newer than the
        // last time the inbox was opened, then reverts to the plain icon after a delay.
        bindToLifecycle(messageUpdateSubject).subscribe(new OnNextSubscriber<Long>() {
            @Override
            public void next(Long lastMessageUpdate) {
                if (!isFinishing() && tabLayout != null) {
                    SettingsManager settingsManager = SettingsManager.getInstance(TabsActivity.this);
                    if (settingsManager != null) {
                        long lastUpdate = settingsManager.getDateForLastInboxDot();
                        // Example: the stored dot date is 1000 and an update at 1500 arrives, so
                        // the new icon is set. If the inbox is already selected, it reverts one
                        // second later.
                        if (lastUpdate < lastMessageUpdate) {
                            setIconForChatTab(R.drawable.chat_new_selector);
                            if (selectedTab.getValue() == TabType.INBOX) {
                                deselectChatWithDelay();
                            }
                        } else {
                            deselectChatWithDelay();
                        }
                    }
                }
            }
        });

        //stop dot animation
        bindToLifecycle(selectedTab).filter(new Func1<TabType, Boolean>(){
            @Override
            public Boolean call(TabType tabType) {
                return tabType == TabType.INBOX;
            }
        }).subscribe(new OnNextSubscriber<TabType>() {
            @Override
            public void next(TabType tabType) {
                // Opening the inbox stores now as the dot date and republishes the same value. The
                // comparison above then finds lastUpdate equal, not less, and takes the revert
                // branch.
                Long updateTime = Calendar.getInstance().getTimeInMillis();
                SettingsManager.getInstance(TabsActivity.this).setNewDateForInboxDot(updateTime);
                messageUpdateSubject.onNext(updateTime);
            }
        });
    }

    /**
     * The one-second delay lets the animated icon play before the plain selector replaces it; the
     * Handler is created on the calling thread.
     */
    private void deselectChatWithDelay() {
        //in order not to switch animated icon immediately
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setIconForChatTab(R.drawable.chat_selector);
            }
        }, 1000);
    }

    /**
     * Page 3 is the inbox tab. The chain of null checks keeps this a no-op if the tabs or their
     * custom views are not set up yet.
     */
    private void setIconForChatTab(int icon) {
        if (tabLayout != null && tabLayout.getTabAt(3) != null && tabLayout.getTabAt(3).getCustomView() != null) {
            CustomTabLayout tab = (CustomTabLayout) tabLayout.getTabAt(3).getCustomView();
            tab.setIcon(icon);
        }
    }

    /**
     * The location service starts directly below Android M; from M on, runtime permissions are
     * checked first.
     */
    private void checkAccessToLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startService(new Intent(this, LocationService.class));
            checkLocationIfIsOn();
        } else {
            checkLocationPermission();
        }
    }

    private void loadTabs() {
        tabLayout = (CustomSprayTabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Example: a normal tab width of 200 and an image width of 60 give 100 + 30 = 130 pixels
        // of padding on each side of the tab strip.
        int margin =  (int) (DeviceUtils.getNormalTabWidth(this) / 2.0f);
        margin = margin + (int) (DeviceUtils.getImageWidthInTab(this) / 2.0f);
        // Child 0 of a TabLayout is its internal tab strip, so the padding insets all tabs
        // together.
        tabLayout.getChildAt(0).setPadding(margin, 0, margin, 0);
        tabLayout.setupWithViewPager(viewPager);

        getTabAtPositionAndSetView(0, R.drawable.settings_selector, tabLayout);
        getTabAtPositionAndSetView(1, R.drawable.user_selector, tabLayout);
        // The middle tab uses the radar view rather than a CustomTabLayout, but it still fills
        // tabViews[2] through getRadarView.
        tabLayout.getTabAt(2).setCustomView(getRadarView());
        getTabAtPositionAndSetView(3, R.drawable.chat_selector, tabLayout);
        getTabAtPositionAndSetView(4, R.drawable.contacts_selector, tabLayout);
    }

    private RadarView getRadarView() {
        radarView = new RadarView(this, true);
        tabViews[2] = radarView;
        // A tap on an unselected radar tab only switches pages. A tap on the selected one opens
        // full-screen mode, unless the radar already reports state 2.
        radarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                } else { // already selected
                    if (radarView.getState() != 2) {
                        fullScreenRadarVisibility.onNext(1);
                        sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(2));
                    }
                }
            }
        });
        return radarView;
    }

    /**
     * Each custom tab is stored in tabViews at its page index so scroll colouring can reach it;
     * getTabAt assumes setupWithViewPager has already created the tab.
     */
    private void getTabAtPositionAndSetView(int position, int res, TabLayout tabLayout) {
        CustomTabLayout customTab = new CustomTabLayout(this);
        customTab.setIcon(res);
        tabViews[position] = customTab;
        tabLayout.getTabAt(position).setCustomView(customTab);
    }

    /**
     * Defaults to the spray box page, 2. An "intent_type" extra of "intent_private_messages" opens
     * the inbox, 3; any other value keeps 2.
     */
    private int getProperFragmentIdToShow() {
        int selectedType = 2;
        if (getIntent().hasExtra("intent_type")) {
            if (getIntent().getStringExtra("intent_type").
                    equals("intent_private_messages")) {
                selectedType = 3;
            } else {
                selectedType = 2;
            }
        }
        return selectedType;
    }

    /**
     * Inverse of the page order used throughout; a position outside 0 to 4 throws.
     */
    private TabType getTabTypeForPosition(int position) {
        TabType type;
        switch (position) {
            case 0:
                type =  TabType.SETTINGS;
                break;
            case 1:
                type =  TabType.USER_DETAILS;
                break;
            case 2:
                type =  TabType.SPRAY_BOX;
                break;
            case 3:
                type =  TabType.INBOX;
                break;
            case 4:
                type = TabType.CONTACTS;
                break;
            default:
                throw new IllegalArgumentException("tab out of range");
        }
        return type;
    }

    private void loadViewPager() {
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(tabsAdapter);
        // Starts with the initial limit; onPageSelected raises it to OFFSCREEN_PAGE_LIMIT after
        // the first page selection.
        viewPager.setOffscreenPageLimit(TabsAdapter.INITIAL_OFFSCREEN_PAGE_LIMIT);

        // The start page is set before the listener is added, so this selection does not publish
        // to selectedTab or change the page limit.
        viewPager.setCurrentItem(getProperFragmentIdToShow());
        viewPager.setPagingEnabled(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Set when page 4 is selected and cleared when the user leaves it, so the
            // FriendsFragment keyboard is hidden once per exit.
            private boolean wasSelectedMessageFragment = false;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left edge of the scroll and positionOffset runs from
                // 0 to 1. For example, at position 1 with offset 0.25, tab 1 gets 0.25, tab 2 gets
                // 0.75 and tab 0 stays at 1.
                if (position - 1 >=0 && tabViews[position - 1] != null) {
                    tabViews[position - 1].setColorValue(1.0f);
                }
                    if (tabViews[position] != null) {
                        tabViews[position].setColorValue(positionOffset);
                    }
                if (position + 1 < 5 && tabViews[position + 1] != null) {
                    tabViews[position + 1].setColorValue(1.0f - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection publishes its TabType, and the top bar is forced hidden on any
                // page other than the radar page.
                viewPager.setOffscreenPageLimit(TabsAdapter.OFFSCREEN_PAGE_LIMIT);
                selectedTab.onNext(getTabTypeForPosition(position));
                if (position != 2 && topBar != null) {
                    topBar.setVisibility(View.GONE);
                }
                if (position == 4) {
                    wasSelectedMessageFragment = true;
                }
                if (wasSelectedMessageFragment && position < 4) {
                    wasSelectedMessageFragment = false;
                    FriendsFragment fragment = (FriendsFragment)tabsAdapter.getItem(4);
                    fragment.hideKeyboard();
                }
                // Leaving the radar page sends radar state 3. Arriving on it sends state 4, the
                // same state sent when full-screen mode is dismissed.
                if (position != 2 && radarView!= null) {
                    sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(3));
                } else if (position == 2 && radarView != null) { // hide full screen when you switch to spray tab
                    sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(4));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onEvent(BaseEvent e) {
        super.onEvent(e);
        switch (e.getTypeOfEvent()) {
            case 13:
                googleAnalyticsProvider.sendEvent(AnalyticsConstants.EVENT_PROFILE_OPENED_FROM_INBOX);
                // falls through: the profile is opened after tracking
            case 1:
                openContactDetails(e.getSelectedUser());
                break;
            case 2:
                // Settings sub-codes 1, 2, 3, 4 and 8 open SettingsActivity with that option. Code
                // 7 jumps to the user page, and 13 to 16 run a social action after a connectivity
                // check.
                switch (e.getSelectedSettings()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                        openSettingsWithSelectedOption(e.getSelectedSettings());
                        break;
                    case 7:
                        viewPager.setCurrentItem(1);
                        break;
                    case 9:
                        inviteFriends();
                        break;
                    case 10:
                        ShareManager.shareApp(this);
                        break;
                    case 11:
                        // Blocks on the current user to pick the business or the sponsored page,
                        // depending on whether the profile is official.
                        String link = UserUtils.isOfficialProfile(currentUser.get().toBlocking().first()) ? "http://company.example/business_dashboard.php" :
                                "http://company.example/sponsored.php";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(browserIntent);
                        break;
                    case 12:
                        // Logout launches the login screen and finishes this activity so Back does
                        // not return here.
                        currentUser.logout(TabsActivity.this);
                        startActivity(new Intent(TabsActivity.this, LoginActivity.class));
                        finish();
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        new SocialUtils().checkInternetConnectionAndRunAction(e.getSelectedSettings(), this,
                                getCompleteSubscriber());
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                openNewSpray();
                break;
            case 4:
                Utils.openChat(e.getRoom(), this);
                break;
            case 15:
                // A deleted room is removed from both room lists, the spray box page (2) and the
                // inbox page (3), because it may appear in either.
                Room roomToDelete = e.getRoom();
                if ( roomToDelete != null) {
                    RoomsFragment sprayBoxFragment = (RoomsFragment) tabsAdapter.getItem(2);
                    RoomsFragment inboxBoxFragment = (RoomsFragment) tabsAdapter.getItem(3);
                    if (sprayBoxFragment != null) {
                        sprayBoxFragment.deleteRoom(roomToDelete, e.getTypeOfDelete());
                    }
                    if (inboxBoxFragment != null) {
                        inboxBoxFragment.deleteRoom(roomToDelete, e.getTypeOfDelete());
                    }
                }
                break;
            case 16:
                Room roomToHide = e.getRoom();
                // The instanceof check also covers null, so the room is hidden only when page 1
                // holds a UserFragment.
                Fragment fragment = tabsAdapter.getItem(1);
                if (fragment != null && fragment instanceof UserFragment && roomToHide != null) {
                    ((UserFragment) fragment).hideRoom(roomToHide);
                }
                break;
            case 17:
                openSpray(e.getRoom());
                break;
            case 21:
                Intent editProfileActivity = new Intent(this, EditProfileActivity.class);
                startActivityForResult(editProfileActivity, EDIT_PROFILE_ACTIVITY_REQUEST);
                break;
            case 22:
                inviteFriends();
                break;
            case 24:
                // Unlike case 15, this removes the room from the inbox list only, without a delete
                // type.
                RoomsFragment inboxBox = (RoomsFragment) tabsAdapter.getItem(3);
                if (inboxBox != null) {
                    inboxBox.removeRoomFromList(e.getRoom());
                }
                break;
            case 28:
                Utils.openChatWithContactUsers(e.getContactUserList(), e.getRoom(), this);
                break;
            case 29:
                // Both ids must be non-null; setRoomAsRead skips the save otherwise.
                setRoomAsRead(e.getRoomId(), e.getMessageId());
                break;
            default:
                break;
        }
    }


    private void inviteFriends() {
        startActivity(new Intent(this, InviteActivity.class));
    }

    private void openNewSpray() {
        Intent intent = new Intent(this, SprayActivity.class);
        intent.putExtra("param_spray", true);
        startActivityForResult(intent, SPRAY_ACTIVITY_REQUEST);
    }

    private void openSettingsWithSelectedOption(int option) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("settings_param", option);
        startActivity(intent);
    }

    private void openContactDetails(User user) {
        if (user != null) {
            // Blocks on the current user. Selecting yourself switches to the user page; any other
            // user is stored in Utils.sLastSelectedUser and opened by id.
            if (user.equals(currentUser.get().toBlocking().first())) {
                viewPager.setCurrentItem(1);
            } else {
                Utils.sLastSelectedUser = user;
                Intent intent = new Intent(this, UserAccountActivity.class);
                intent.putExtra("userId", user.getId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the login helper first, so login flows launched from here get
        // their callbacks.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        // going back from edit profile
        if (requestCode == EDIT_PROFILE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            // A successful profile edit is forwarded to the user page fragment so it can refresh.
            tabsAdapter.getItem(1).onActivityResult(requestCode, resultCode, data);
        }
        // A successful spray compresses the spray box radar and leaves full-screen mode if it is
        // active.
        if (requestCode == SPRAY_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            if (tabsAdapter != null) {
                SprayBoxFragment sprayBoxFragment = (SprayBoxFragment) tabsAdapter.getItem(2);
                if (sprayBoxFragment != null && sprayBoxFragment.getRadar() != null) {
                    sprayBoxFragment.getRadar().setViewAsCompressed();
                }
            }
            hideFullscreenView();
        }


    }

    /**
     * On success the settings page refreshes its social-link status; on failure the base handling
     * runs, then a connection-failed toast is shown.
     */
    private OnCompleteSubscriber<Void> getCompleteSubscriber() {
        return new OnCompleteSubscriber<Void>() {
            @Override
            public void completed() {
                updateLinkStatusInFragment();
            }

            @Override
            public void error(Throwable error) {
                super.error(error);
                showError();
            }
        };
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
    }

    private void updateLinkStatusInFragment() {
        // The instanceof check also excludes null, so the refresh runs only when page 0 holds a
        // SettingsFragment.
        Fragment fragment = tabsAdapter.getItem(0);
        if (fragment != null && fragment instanceof SettingsFragment) {
            ((SettingsFragment)fragment).setSocialLinkedStatus();
        }
    }



    @Override

    public void onBackPressed() {
        // Back first dismisses full-screen radar, then returns to the spray box page, and only
        // from there runs the default Back behaviour.
        if (!hideFullScreenRadar()) {
            if (viewPager.getCurrentItem() != 2) {
                viewPager.setCurrentItem(2);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true only when full-screen mode was active and has now been dismissed, which tells
     * onBackPressed that the press was consumed.
     */
    private boolean hideFullScreenRadar() {
        boolean result = false;
        if (fullScreenRadarVisibility.getValue() != null && fullScreenRadarVisibility.getValue() == 1) {
            fullScreenRadarVisibility.onNext(2);
            sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(4));
            result = true;
        }
        return result;
    }

    /**
     * Called only on Android M and later, through checkAccessToLocation, so the platform
     * checkSelfPermission is available.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkLocationPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionsNeeded.size() > 0) {
            // Publishing 2 before the dialog lets observers show the permission state while the
            // request is pending.
            locationPermissionObservable.onNext(2);
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    LOCATION_PERMISSIONS_REQUEST_CODE);
        } else {
            startService(new Intent(this, LocationService.class));
            checkLocationIfIsOn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST_CODE:
                // Permissions are re-read instead of using grantResults. If either is still
                // denied, nothing runs and the subject keeps its last value, 2.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, LocationService.class));
                    checkLocationIfIsOn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Publishes 0 when device location is enabled and 1 when it is not.
     */
    private void checkLocationIfIsOn() {
        if (Utils.isLocationEnabled(this)) {
            locationPermissionObservable.onNext(0);
        } else {
            locationPermissionObservable.onNext(1);
        }
    }

    /**
     * Public variant of hideFullScreenRadar without a return value, used after a spray result.
     */
    public void hideFullscreenView() {
        if (fullScreenRadarVisibility.getValue() != null && fullScreenRadarVisibility.getValue() == 1) {

            fullScreenRadarVisibility.onNext(2);
            sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(4));

        }
    }

    /**
     * A positive direction steps to the previous page and a negative one to the next. Example:
     * page 2 with direction 1 goes to page 1. Steps past 0 or 4, and a direction of 0, do nothing.
     */
    private void switchTab(int direction) {
        if (viewPager != null) {
            if (direction > 0 && viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            } else if (direction < 0 && viewPager.getCurrentItem() < 4) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Stores a read marker for the given room and message.
     */
    private void setRoomAsRead(String roomId, String messageId) {
        if (roomId != null && messageId != null) {
            roomReadIndicatorDao.saveMessageInRoom(new RoomReadIndicator(roomId, messageId));
        }
    }
}
