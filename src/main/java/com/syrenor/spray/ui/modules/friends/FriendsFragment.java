/*
 * Lists people to chat with or to pick, in sections chosen through changeSectionSubject. The
 * sections are followings paged from the server and merged with device contacts under letter
 * headers, users ordered by distance under distance-band headers, or the letter list without a
 * room's members. A section change rebuilds the adapter with that section's comparator and calls
 * loadData, which fills the cached alphabeticList or nearestList and redraws it filtered by the
 * search text. In view mode 1 taps toggle selection and the top bar saves userSelectedList;
 * otherwise a tap or the Done key opens a chat, one launch at a time.
 */
package com.syrenor.spray.ui.modules.friends;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.ImperialUnits;
import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.Watcher;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.realm.models.UserWithDistance;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.group.GroupActivity;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.CustomSearchView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.DoubleButton;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.Tuple;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import roboguice.inject.InjectView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class FriendsFragment extends ObservableFragment implements View.OnClickListener {
    /**
     * Callback for view mode 1; receives userSelectedList when the top bar's right button is
     * pressed, just before the fragment calls onBackPressed.
     */
    public interface OnSelectedUsersSaveListener {
        void userListAdd(List<SelectableUser> userList);
    }

    /**
     * 1 is selection mode with the top bar; other values hide the top bar and open a chat on tap.
     * Read in onCreate and onViewCreated, so it must be set before those run.
     */
    private int viewMode;
    /**
     * Selection count at which the top bar's right button becomes enabled; with 0 it is enabled
     * even with nothing picked.
     */
    private int minSelectedUsers;
    /**
     * Replaced by setAdapter on every section change; each new instance is set on the RecyclerView
     * and gets this fragment as its click listener.
     */
    private RecyclingListAdapter adapter = null;
    private LinearLayoutManager layoutManager;
    // 0 = alphabetical, 1 = nearest, 2 = alphabetical without current room members
    private int selectedTabType;
    /**
     * Current section number; its subscriber in onCreate ignores repeats of the same value.
     */
    private BehaviorSubject<Integer> changeSectionSubject;
    /**
     * Carries the outcome of a chat launch from RoomUtils; true hides the progress bar and clears
     * the search, false keeps the progress bar showing.
     */
    private PublishSubject<Boolean> openChatSubject;
    /**
     * Users picked in view mode 1; adding and removing rely on SelectableUser.equals.
     */
    private List<SelectableUser> userSelectedList;
    private OnSelectedUsersSaveListener onSelectedUsersSaveListener;
    /**
     * Alphabetical data cached across section switches; null means nothing loaded yet, which
     * loadAlphabeticalList treats as a reason to fetch.
     */
    private List<SelectableUser> alphabeticList;
    /**
     * Nearest users fetched once; later visits only redraw from this cache.
     */
    private List<User> nearestList;
    /**
     * Page size for followings requests; a page shorter than this ends paging.
     */
    private final int LIMIT;
    private int offset;
    /**
     * Signal with no payload; as a BehaviorSubject it replays the last grant, so the first() in
     * each later load gets it at once.
     */
    private BehaviorSubject<Void> contactsPermissionGranted;
    /**
     * Guards against overlapping alphabetical loads; set before the request and cleared when a
     * non-null batch arrives, in onPause or in onDestroyView.
     */
    private boolean downloadingAlphabeticalList;
    /**
     * Same guard for the nearest request; cleared on success, on error and in onPause.
     */
    private boolean downloadingNearestList;
    /**
     * Turned off by mergeAlphabeticalList once a short followings page arrives; from then on the
     * scroll listener stops asking for pages.
     */
    private boolean canDownloadMoreAlphabeticalElements;
    /**
     * Set while a chat is being found or created so repeated taps do nothing; cleared by the
     * openChatSubject subscriber on any result or error.
     */
    private boolean isLaunchingConversation;

    /**
     * The current merged followings-and-contacts request; unsubscribed before a new page request
     * and in onDestroyView.
     */
    private Subscription alphabeticUserSubscription;

    @InjectView(R.id.friend_top_bar)
    private CustomTopBarView topBar;

    @InjectView(R.id.search_view)
    private CustomSearchView searchView;

    @InjectView(R.id.friend_top_btn)
    private CustomTextView manageGroupButton;

    @Inject
    private UserGroupHeaderLayout userGroupHeaderLayout;

    @InjectView(R.id.top_components_holder)
    private LinearLayout topViewsHolder;

    @InjectView(R.id.recycler_view)
    private RecyclerView recyclerView = null;

    @InjectView(R.id.double_button)
    private DoubleButton doubleButton;

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    @Inject
    private ChatSync chatSync;

    @Inject
    private CurrentUser currentUserSubject;

    @Inject
    private UserSync userSync;

    @Inject
    private BehaviorSubject<Location> locationObservable;

    @Inject
    @ImperialUnits
    private BehaviorSubject<Boolean> usesImperialUnits;

    @Inject
    private FriendLayout friendLayout;

    /**
     * Members of the room being edited, from setSelectedUsersList; section 2 removes them from
     * alphabeticList.
     */
    private List<User> usersBelongsToRoom;

    /**
     * Filled asynchronously from currentUserSubject in onCreate; followings requests and contact
     * phone normalization read it.
     */
    private User currentUser;

    public FriendsFragment() {
        viewMode = 0;
        minSelectedUsers = 0;
        adapter = null;
        // Starts as the nearest section; the changeSectionSubject subscriber overwrites it with
        // the real starting section on its first value.
        selectedTabType = 1;
        LIMIT = 20;
        offset = 0;
        downloadingAlphabeticalList = false;
        downloadingNearestList = false;
        canDownloadMoreAlphabeticalElements = true;
        isLaunchingConversation = false;
        recyclerView = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps currentUser in step with the signed-in user while the fragment is bound.
        bindToLifecycle(currentUserSubject.get())
                .subscribe(new SafeAction<>(user -> this.currentUser = user));

        // Created here only when setSelectedUsersList has not already made it. View mode 0 starts
        // on the nearest section (1), any other mode on alphabetical (0).
        if(changeSectionSubject == null)
            changeSectionSubject = BehaviorSubject.create(getViewMode() == 0 ? 1 : 0);

        contactsPermissionGranted = BehaviorSubject.create();
        openChatSubject = PublishSubject.create();
        // Every distinct section value, including the first one replayed by the BehaviorSubject,
        // clears the old adapter, builds a new one and loads that section's data; selectedTabType
        // must be set before setAdapter because the comparator is chosen from it.
        bindToLifecycle(changeSectionSubject.distinctUntilChanged()).subscribe(new OnNextSubscriber<Integer>() {
            @Override
            public void next(Integer value) {
                adapter.clear();
                selectedTabType = value;
                setAdapter();
                loadData(false);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_friends , viewGroup , false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prepareList needs the injected views and the changeSectionSubject made in onCreate, so
        // it runs here.
        prepareList();
        // Kept if setAddedUsersToList already filled it before the view existed.
        if(userSelectedList == null) userSelectedList = new ArrayList<>();
        manageGroupButton.setOnClickListener(this);
        searchView.getSearchEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                boolean actionDone = true;
                // The low byte of the action id is the IME action, and 6 is the Done action; other
                // actions return false so the system handles them.
                if((id & 0xFF) == 6) {
                    if (adapter.getItemCount() > 0) {
                        hideKeyboard();
                        // Opens a chat with the user at position 1; when that row is out of range
                        // or not a user, getUserFromAdapter returns null and nothing happens, for
                        // example when the adapter holds a single row.
                        findOrCreateRoom(getUserFromAdapter(1));
                    } else {
                        Snackbar.make(getView(), "Select user", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    actionDone = false;
                }
                return actionDone;
            }
        });

        // Selection mode swaps the search and group-button holder for the top bar with back and
        // save buttons.
        if(getViewMode() == 1) {
            topViewsHolder.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            topBar.setCustomTopBarListener(new CustomTopBarListener() {
                @Override
                public void onLeftButtonClick(CustomButton view) {
                    getActivity().onBackPressed();
                }

                @Override
                public void onRightButtonClick(CustomButton view) {
                    if(onSelectedUsersSaveListener != null)
                        onSelectedUsersSaveListener.userListAdd(userSelectedList);
                    getActivity().onBackPressed();
                }
            });
            // Sets the initial enabled state, for example disabled when minSelectedUsers is 2 and
            // nothing is picked yet.
            setTopBarRightButtonEnabled();
        }
    }

    /**
     * Returns the User behind an adapter row for either list type; null for -1, an out-of-range
     * index, a header row or a null adapter. With 3 rows, position 3 fails the count - 1 >=
     * position check.
     */
    private User getUserFromAdapter(int position) {
        User user = null;
        if(adapter != null && position != -1 && adapter.getItemCount() - 1 >= position) {
            Object object = adapter.getItemOnPosition(position);
            if(object instanceof UserWithDistance) {
                user = ((UserWithDistance) object).getUser();
            } else if(object instanceof SelectableUser) {
                user = ((SelectableUser) object).getUser();
            }
        }
        return user;
    }

    private void findOrCreateRoom(User user) {
        // Null users are ignored, and while a launch is in flight further requests are dropped
        // until openChatSubject reports back.
        if(user != null && !isLaunchingConversation) {
            isLaunchingConversation = true;
            progressBar.setVisibility(View.VISIBLE);
            RoomUtils.findOrCreateChat(Collections.singletonList(user), currentUser, chatSync, openChatSubject);
        }
    }

    /**
     * Variant for a device contact; the optional user goes along as a list of zero or one, while
     * the contact itself is always sent.
     */
    private void findOrCreateRoom(ContactUser contact, User user) {
        if(!isLaunchingConversation) {
            isLaunchingConversation = true;
            progressBar.setVisibility(View.VISIBLE);
            List<ContactUser> contactUsers = new ArrayList<>();
            contactUsers.add(contact);
            RoomUtils.findOrCreateChatWithContactUsers(contactUsers, user == null ? Collections.<User>emptyList() : Collections.singletonList(user), chatSync, openChatSubject, currentUser);
        }
    }

    private void clearSelection() {
        searchView.setText("");
    }

    public void hideKeyboard() {
        // searchView is null after onDestroyView, so nothing happens then.
        if(searchView != null)
            Utils.hideKeyboard(searchView.getSearchEditText(), getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the nearest list whenever the unit setting or the device location changes,
        // because both the distances and the header bands depend on them; other sections ignore
        // these updates.
        bindToLifecycle(Observable.combineLatest(usesImperialUnits, locationObservable, Tuple.<Boolean, Location>make())).subscribe(new OnNextSubscriber<Tuple<Boolean, Location>>() {
            @Override
            public void next(Tuple<Boolean, Location> value) {
                if(selectedTabType == 1)
                    updateNearestList();
            }
        });

        if(searchView != null) {
            // Refilters the cached list on each text change; only sections 0 and 1 are handled
            // here.
            searchView.getSearchEditText().addTextChangedListener(new Watcher() {
                @Override
                public void onTextChanged(String s) {
                    switch (selectedTabType) {
                        case 0:
                            updateAlphabeticList();
                            break;
                        case 1:
                            updateNearestList();
                            break;
                    }
                }
            });
        }

        // Ends a chat launch; true and false results as well as errors all clear
        // isLaunchingConversation so a new launch can start.
        bindToLifecycle(openChatSubject).subscribe(new OnNextSubscriber<Boolean>() {
            @Override
            public void next(Boolean value) {
                progressBar.setVisibility(value ? View.GONE : View.VISIBLE);
                if(value) clearSelection();
                isLaunchingConversation = false;
            }

            @Override
            public void error(Throwable error) {
                super.error(error);
                progressBar.setVisibility(View.GONE);
                isLaunchingConversation = false;
            }
        });
    }

    private void prepareList() {
        layoutManager = new LinearLayoutManager(getActivity() , LinearLayoutManager.VERTICAL , false);
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        setAdapter();
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Requests more when the last row is visible, for example with 40 rows and last
                // visible position 39. In the nearest section loadData(true) only redraws the
                // cache once it is loaded.
                if (layoutManager.findLastVisibleItemPosition() + 1 >= layoutManager.getItemCount()
                        && canDownloadMoreAlphabeticalElements) {
                    loadData(true);
                }
            }
        });

        doubleButton.setStateObservable(changeSectionSubject);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission(String permission) {
        // The request always asks for READ_CONTACTS with code 1, matched in
        // onRequestPermissionsResult; when already granted, the signal fires at once.
        if(PermissionChecker.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            contactsPermissionGranted.onNext(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Rechecks the permission instead of reading grantResults; on denial nothing is emitted,
        // so device contacts never load and only followings appear.
        if(requestCode == 1 &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsPermissionGranted.onNext(null);
        }
    }

    private void loadAlphabeticalUsers(boolean loadMore) {
        if (!downloadingAlphabeticalList) {
            // Below Android 6 the permission is granted at install time, so the signal is sent
            // directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission(Manifest.permission.READ_CONTACTS);
            } else {
                contactsPermissionGranted.onNext(null);
            }
            // Runs without waiting for the permission answer: followings load right away and
            // contacts join whenever the grant is signalled.
            loadAlphabeticalList(loadMore);
        }
    }

    private void loadAlphabeticalList(boolean loadMore) {
        // A fetch happens on the first load or a page request; otherwise the cached list is only
        // redrawn.
        if (alphabeticList == null || loadMore) {
            downloadingAlphabeticalList = true;
            // Drops any earlier request so its late batches cannot merge into the list.
            if(alphabeticUserSubscription != null)
                alphabeticUserSubscription.unsubscribe();
            // Per-request holder for the device contacts, so the merge below receives them without
            // holding back the followings page.
            BehaviorSubject<List<ContactUser>> contactUsers = BehaviorSubject.create();

            // Device contacts are loaded once the contacts permission is available
            contactsPermissionGranted.observeOn(Schedulers.io()).first()
                    .subscribe(new SafeAction<>(granted -> UserUtils.loadContactUsers(getActivity()).subscribe(contactUsers)));

            // Paging starts after the followings loaded so far; device contacts are not counted.
            // With 35 followings loaded this requests loadFollowings(currentUser, 35, 55).
            int beginWith = alphabeticList != null ? (int) Stream.of(alphabeticList).filter(user -> user.getType() == 1).count() : 0;

            // The followings page and the contacts arrive as separate batches in either order;
            // contacts go through mergeUsers first to drop those matching listed users. Results
            // are applied on the main thread.
            alphabeticUserSubscription = Observable.merge(userSync.loadFollowings(currentUser, beginWith , beginWith + LIMIT )
                    .map(users -> Stream.of(users).map(user -> new SelectableUser(user)).collect(Collectors.toList())),
                    contactUsers.map(users -> mergeUsers(users)))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new OnNextSubscriber<List<SelectableUser>>() {
                @Override
                public void next(List<SelectableUser> selectableUsers) {
                    // mergeUsers returns null for an empty contact list, so that batch is skipped
                    // and the list stays as it was.
                    if(selectableUsers != null) {
                        mergeAlphabeticalList(selectableUsers);
                        offset = alphabeticList.size();
                        updateAlphabeticList();
                        downloadingAlphabeticalList = false;
                    }
                }
            });
        } else {
            updateAlphabeticList();
        }
    }

    /**
     * Folds one batch into alphabeticList; a batch counts as contacts when its first entry has a
     * contact user.
     */
    void mergeAlphabeticalList(List<SelectableUser> selectableUsers) {
        if(alphabeticList == null) alphabeticList = new ArrayList<>();
        if(!selectableUsers.isEmpty()) {
            boolean isLocal = selectableUsers.size() > 0 ? selectableUsers.get(0).getContactUser() != null : false;
            // A followings batch shorter than LIMIT stops paging; a contacts batch never does. An
            // empty batch leaves the list and the paging flag unchanged.
            if (!isLocal && selectableUsers.size() < LIMIT) {
                canDownloadMoreAlphabeticalElements = false;
            }
            // For a followings batch, earlier type 1 entries stay only if the new batch also holds
            // them, while other types stay; a contacts batch keeps everything. distinct then drops
            // repeated equal entries. For example, existing A (type 1) and contact C with a new
            // followings batch {B} gives C, B.
            alphabeticList = Stream.concat(Stream.of(alphabeticList)
                    .filter(selectableUser -> isLocal || (selectableUser.getType() != 1 || selectableUsers.contains(selectableUser))), Stream.of(selectableUsers)
                    ).distinct().collect(Collectors.toList());
        }
    }

    /**
     * Fetches once, then serves nearestList on every later call.
     */
    private void loadNearestUsers() {
        if (!downloadingNearestList) {
            if(nearestList != null) {
                updateNearestList();
            } else {
                downloadingNearestList = true;
                // The result replaces the cache and is drawn at once.
                bindToLifecycle(userSync.loadNearestContacts(100, 0)).subscribe(new OnNextSubscriber<List<User>>() {
                    @Override
                    public void next(List<User> users) {
                        nearestList = users;
                        updateNearestList();
                        downloadingNearestList = false;
                    }

                    @Override
                    public void error(Throwable error) {
                        super.error(error);
                        downloadingNearestList = false;
                    }
                });
            }
        }
    }

    private void loadData(boolean loadMore) {

        // Sections 0 and 2 share one data source; section 2 differs only when drawn.
        switch (selectedTabType) {
            case 0:
            case 2:
                loadAlphabeticalUsers(loadMore);
                break;
            case 1:
                loadNearestUsers();
                break;
        }
    }

    private void updateAlphabeticList() {
        // Nothing is drawn until the first batch has arrived.
        if(alphabeticList != null) {
            adapter.clear();
            // Reads the subject, not selectedTabType; the removal changes the cached
            // alphabeticList itself, so those users stay out after a later section change.
            if(changeSectionSubject.getValue() == 2) {
                removeUsersAlreadyBelongsToRoomFromList();
            }
            List<Object> resultList = new ArrayList<>();
            for(SelectableUser item : alphabeticList) {
                if(canUserBeOnList(item.getUser())) {
                    // The header is the uppercase first letter of the display name, added once
                    // before its first user: anna, Alex, Bob gives A, anna, Alex, B, Bob. Each
                    // listed user needs a non-empty display name here.
                    String header = item.getUser().getDisplayName().substring(0, 1).toUpperCase();
                    if(!resultList.contains(header))
                        resultList.add(header);
                    resultList.add(item);
                }
            }
            // A batch can land after a switch to the nearest section; then the built list is
            // dropped so it does not mix with distance rows.
            if(selectedTabType != 1)
                adapter.addAllWithReplace(resultList);
        }
    }

    private boolean canUserBeOnList(User user) {
        // Commas are stripped and the rest is matched case-insensitively as a substring: for " an,
        // " the keyword is "an", which matches Anna and Joan. An empty keyword keeps everyone.
        String keyword = searchView.getText().trim().replace(",", "").trim();
        return keyword.isEmpty() || user.getDisplayName().toLowerCase().contains(keyword.toLowerCase());
    }

    private void updateNearestList() {
        adapter.clear();
        if(nearestList != null) {
           List<Object> nearList = new ArrayList<>();

            int[] intervals;
            // getValue needs a value already emitted, which the combineLatest in onResume also
            // waits for.
            if(usesImperialUnits.getValue())
                intervals = FriendsUtils.DISTANCE_IN_IMPERIAL_SYSTEM;
            else
                intervals = FriendsUtils.DISTANCE_IN_METRIC_SYSTEM;

            // The cutoff always comes from the last metric band and is compared before any feet
            // conversion, because distanceTo returns meters.
            int maxDistance = FriendsUtils.DISTANCE_IN_METRIC_SYSTEM[FriendsUtils.DISTANCE_IN_METRIC_SYSTEM.length - 1];
            List<Integer> distances = new ArrayList<>();
            for(User user : nearestList) {
                if(canUserBeOnList(user)) {
                    float dist = 0;
                    // Without a device or user location the distance stays 0, so that user is kept
                    // and sorted first.
                    if(locationObservable.getValue() != null && user.getLastLocation() != null) {
                        dist = user.getLastLocation().getLocation().distanceTo(locationObservable.getValue());
                    }

                    if(maxDistance > dist) {
                        // Stored distances are in the display unit, feet when imperial.
                        if(usesImperialUnits.getValue())
                            dist = Utils.feetFromMeters(dist);

                        UserWithDistance userWithDistance = new UserWithDistance(dist, user);
                        distances.add((int) dist);
                        nearList.add(userWithDistance);
                    }
                }
            }

            // Collects the band starts that have at least one user, so empty bands get no header.
            List<Integer> usersIntervals = getUsersIntervals(distances, intervals);

            // One header per occupied band, spanning intervals[i] to intervals[i + 1]; the
            // comparator places each header ahead of users at or beyond its start.
            for(int i = 0; i < intervals.length - 1; i++) {
                if(usersIntervals.contains(intervals[i])) {
                    int max = i + 1 < intervals.length ? intervals[i + 1] : -1;
                    DistanceHeader distanceHeader = new DistanceHeader(intervals[i], max, getActivity(), usesImperialUnits.getValue());
                    nearList.add(distanceHeader);
                }
            }

            // Skipped if the section changed meanwhile, like the check in updateAlphabeticList.
            if(selectedTabType == 1)
                adapter.addAllWithReplace(nearList);
        }
    }

    /**
     * Maps each whole-number distance to the start of its band, comparing strictly. With bands {0,
     * 100, 500, 1000}, 250 adds 100, while 0, 100 and 700 add nothing: values on a bound fall in
     * no band and the last band is not checked. Each start is added once.
     */
    private List<Integer> getUsersIntervals(List<Integer> distances, int[] intervals) {
        List<Integer> usersIntervals = new ArrayList<>();
        for(Integer userDistance : distances) {
            if (usersIntervals.size() == intervals.length) {
                break;
            }
            for(int i = 1; i < intervals.length - 1; i++) {
                if(userDistance > intervals[i - 1] && userDistance < intervals[i] && !usersIntervals.contains(intervals[i-1])) {
                    usersIntervals.add(intervals[i - 1]);
                }
            }
        }
        return usersIntervals;
    }

    /**
     * Builds a fresh adapter whose comparator orders the mixed rows of the current section; any
     * other row type makes compare throw.
     */
    private void setAdapter() {
        switch(selectedTabType) {
            case 0:
            case 2:
                adapter = new RecyclingListAdapter(new Comparator<Object>() {
                    @Override
                    public int compare(Object objOne, Object objTwo) {
                        int result;

                        // Letter headers order case-insensitively.
                        if(objOne instanceof String && objTwo instanceof String) {
                            String firstObj = ((String) objOne).toLowerCase();
                            String secondObj = ((String) objTwo).toLowerCase();
                            result = firstObj.compareTo(secondObj);
                        } else if(objOne instanceof String && objTwo instanceof SelectableUser) {
                            String firstObj = (String)objOne;
                            SelectableUser secondObj = (SelectableUser)objTwo;
                            // A header sorts before users whose name starts with its letter: "A"
                            // against "Anna" compares negative, and against a one-letter name
                            // equal to it returns -1 directly.
                            result = firstObj.equalsIgnoreCase(secondObj.getUser().getDisplayName()) ? -1 : firstObj.compareToIgnoreCase(secondObj.getUser().getDisplayName().toLowerCase());
                        }  else if(objOne instanceof SelectableUser && objTwo instanceof String) {
                            SelectableUser firstObj = (SelectableUser)objOne;
                            String secondObj = (String)objTwo;
                            result = firstObj.getUser().getDisplayName().equalsIgnoreCase(secondObj) ? 1 : firstObj.getUser().getDisplayName().compareToIgnoreCase(secondObj);
                        } else if(objOne instanceof SelectableUser && objTwo instanceof SelectableUser) {
                            SelectableUser firstObj = (SelectableUser)objOne;
                            SelectableUser secondObj = (SelectableUser)objTwo;
                            // Users whose names match ignoring case but who are not equal are
                            // ordered by id, so different people with one name keep a fixed order.
                            result = firstObj.getUser().getDisplayName().equalsIgnoreCase(secondObj.getUser().getDisplayName()) && !firstObj.equals(secondObj) ? Utils.compare(firstObj.getUser().getId(), secondObj.getUser().getId()) : firstObj.getUser().getDisplayName().compareToIgnoreCase(secondObj.getUser().getDisplayName());
                        } else {
                            throw new IllegalArgumentException("Incompatible object in alphabetical list of users");
                        }

                        return result;
                    }
                }, friendLayout, userGroupHeaderLayout);
                break;
            case 1:
                adapter = new RecyclingListAdapter(new Comparator<Object>() {
                    @Override
                    public int compare(Object objOne, Object objTwo) {
                        int result;

                        if(objOne instanceof DistanceHeader && objTwo instanceof DistanceHeader) {
                            DistanceHeader firstObj = (DistanceHeader)objOne;
                            DistanceHeader secondObj = (DistanceHeader)objTwo;
                            // Bands order by their start distance.
                            result = ((Integer)firstObj.getDistance()).compareTo(secondObj.getDistance());
                        } else if(objOne instanceof DistanceHeader && objTwo instanceof UserWithDistance) {
                            DistanceHeader firstObj = (DistanceHeader)objOne;
                            UserWithDistance secondObj = (UserWithDistance)objTwo;
                            // A header goes before any user at or beyond its start: header 100
                            // against a user at 100 gives -1, against a user at 99 gives 1.
                            result = firstObj.getDistance() <= secondObj.getDistance() ? -1 : 1;
                        } else if(objOne instanceof UserWithDistance && objTwo instanceof DistanceHeader) {
                            UserWithDistance firstObj = (UserWithDistance)objOne;
                            DistanceHeader secondObj = (DistanceHeader)objTwo;
                            result = secondObj.getDistance() <= firstObj.getDistance() ? 1 : -1;
                        } else if(objOne instanceof UserWithDistance && objTwo instanceof UserWithDistance) {
                            UserWithDistance firstObj = (UserWithDistance)objOne;
                            UserWithDistance secondObj = (UserWithDistance)objTwo;
                            // Users order by distance, then by name ignoring case, then by id for
                            // different users sharing a name.
                            result = firstObj.getDistance() < secondObj.getDistance() ? -1 : (secondObj.getDistance() < firstObj.getDistance() ? 1 :
                                    (firstObj.getUser().getDisplayName().equalsIgnoreCase(secondObj.getUser().getDisplayName()) &&
                                            !firstObj.equals(secondObj) ? Utils.compare(firstObj.getUser().getId(), secondObj.getUser().getId())
                                            : firstObj.getUser().getDisplayName().compareToIgnoreCase(secondObj.getUser().getDisplayName())
                            ));
                        } else {
                            throw new IllegalArgumentException("Incompatible object in nearest list of users");
                        }

                        return result;
                    }
                }, friendLayout, userGroupHeaderLayout);
                break;
        }

        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // The group button opens GroupActivity; any other view is treated as a list row.
        if (view.getId() == R.id.friend_top_btn) {
            getActivity().startActivity(new Intent(getActivity(), GroupActivity.class));
        } else {
            int itemPosition = recyclerView.getLayoutManager().getPosition(view);
            if (adapter != null && itemPosition != -1) {
                Object listObject = adapter.getItemOnPosition(itemPosition);
                SelectableUser selectableUser = null;
                if (listObject instanceof SelectableUser) {
                    selectableUser = (SelectableUser) listObject;
                } else if(listObject instanceof UserWithDistance) {
                    // Nearest rows hold a UserWithDistance, so a new SelectableUser wraps the
                    // user; in selection mode the flag is toggled on that wrapper, not on a stored
                    // row.
                    selectableUser = new SelectableUser(((UserWithDistance)listObject).getUser());
                }
                if (selectableUser != null) {
                    // Selection mode toggles the row and updates userSelectedList; otherwise the
                    // tap opens a chat.
                    if (getViewMode() == 1) {
                        selectableUser.setIsSelected(!selectableUser.isSelected());
                        adapter.notifyDataSetChanged();
                        userSelected(selectableUser);
                    } else {
                        // Type 2 rows are device contacts and open a chat through the contact;
                        // other rows open one with the row's user.
                        if (selectableUser.getType() == 2) {
                            findOrCreateRoom(selectableUser.getContactUser(), null);
                        } else {
                            findOrCreateRoom(getUserFromAdapter(itemPosition));
                        }
                    }
                }

            }
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setOnSelectedUsersSaveListener(OnSelectedUsersSaveListener onSelectedUsersSaveListener) {
        this.onSelectedUsersSaveListener = onSelectedUsersSaveListener;
    }

    public void userSelected(SelectableUser user) {
        // Adds or removes by the flag already toggled in onClick, then recomputes the save
        // button's state.
        if(user.isSelected())
            userSelectedList.add(user);
        else
            userSelectedList.remove(user);
        setTopBarRightButtonEnabled();
    }

    private void setTopBarRightButtonEnabled() {
        if(topBar != null && topBar.getRightButton() != null)
            topBar.getRightButton().setEnabled(userSelectedList.size() >= minSelectedUsers);
    }

    private void removeUsersAlreadyBelongsToRoomFromList() {
        // Removes at most one matching entry per room member, matched through
        // SelectableUser.equals on a new wrapper.
        if(usersBelongsToRoom != null && alphabeticList != null) {
            for(User user : usersBelongsToRoom) {
                SelectableUser selectableUser = new SelectableUser(user);
                if(alphabeticList.contains(selectableUser))
                    alphabeticList.remove(selectableUser);
            }
        }
    }

    /**
     * May run before onCreate: with a non-empty room list it either creates changeSectionSubject
     * already set to section 2 or pushes 2 into it, which switches the section. A null or empty
     * list keeps the current section.
     */
    public void setSelectedUsersList(List<User> usersBelongsToRoom, List<User> selectedUsers) {
        this.usersBelongsToRoom = usersBelongsToRoom;
        if(usersBelongsToRoom != null && usersBelongsToRoom.size() > 0) {
            if(changeSectionSubject == null)
                changeSectionSubject = BehaviorSubject.create(2);
            else
                changeSectionSubject.onNext(2);
        }
        setAddedUsersToList(selectedUsers);
    }

    /**
     * Null only redraws. Otherwise userSelectedList is replaced by wrappers of the given users,
     * and each alphabetical row already in the adapter gets its selected flag from that list.
     */
    public void setAddedUsersToList(List<User> selectedUsers) {
        if(selectedUsers == null) {
            if(adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            if (userSelectedList == null)
                userSelectedList = new ArrayList<>();

            userSelectedList.clear();

            for (User user : selectedUsers) {
                userSelectedList.add(new SelectableUser(user));
            }

            if(adapter != null) {
                List<Object> objectList = adapter.getItems();
                for (Object obj : objectList) {
                    if (obj instanceof SelectableUser) {
                        ((SelectableUser) obj).setIsSelected(userSelectedList.contains(((SelectableUser) obj)));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flags lets the next load start a new request even if an earlier one never
        // reported back.
        downloadingAlphabeticalList = false;
        downloadingNearestList = false;
    }

    // Drops contacts that match an already listed user by name or by first phone number
    final List<SelectableUser> mergeUsers(List<ContactUser> usersToMerge) {
        // Null for null or empty input; an empty list, not null, when every contact matched.
        List<SelectableUser> mergedUsers = null;
        if(usersToMerge != null && usersToMerge.size() != 0) {
            if (alphabeticList != null) {
                // Phone numbers are prepared with the signed-in user's country code, so
                // currentUser must already be set once alphabeticList exists.
                String myCountryCode = currentUser.getCountryCode();

                for (SelectableUser secondUser : alphabeticList) {
                    // Matches are removed from the caller's list itself through the iterator.
                    // Names must be exactly equal, case included, and only a contact's first phone
                    // number is compared after Utils.preparePhoneNumber.
                    for (Iterator<ContactUser> iter = usersToMerge.iterator(); iter.hasNext(); ) {
                        ContactUser contactUser = iter.next();

                        boolean sameName = false;
                        if (secondUser.getUser().getDisplayName() != null && contactUser.getName() != null)
                            sameName = secondUser.getUser().getDisplayName().equals(contactUser.getName());

                        boolean samePhone = false;
                        if (secondUser.getUser().getPhoneNumber() != null &&
                                contactUser.getPhoneNumbers() != null && contactUser.getPhoneNumbers().size() > 0 && contactUser.getPhoneNumbers().get(0) != null) {
                            String contactPhoneNumber = Utils.preparePhoneNumber(contactUser.getPhoneNumbers().get(0), myCountryCode, getActivity());
                            samePhone = secondUser.getUser().getPhoneNumber().equals(contactPhoneNumber);
                        }

                        if (samePhone || sameName) {
                            iter.remove();
                        }
                    }
                }
            }
            mergedUsers = Stream.of(usersToMerge).map(user -> new SelectableUser(user)).collect(Collectors.toList());
        }
        return mergedUsers;
    }

    public void setMinSelectedUsers(int minSelectedUsers) {
        this.minSelectedUsers = minSelectedUsers;
    }

    @Override
    public void onDestroyView() {
        // A followings page that arrives after this would filter with the destroyed search view.
        if(alphabeticUserSubscription != null) {
            alphabeticUserSubscription.unsubscribe();
            // Cleared so the next view can start an alphabetical load again.
            downloadingAlphabeticalList = false;
        }
        if(searchView != null) {
            searchView.destroy();
            // Nulling it makes hideKeyboard and onResume skip the view from here on.
            searchView = null;
        }
        super.onDestroyView();
    }
}
