/*
 * Shows a user's profile as a scrolling list: one header item followed by that user's sprays,
 * newest first. On each resume it works out which user to show (the logged-in one unless setUserId
 * supplied another id) and loads that user. On the first load it builds the adapter and header,
 * and then subscribes a paging query to loadMore. Each loadMore emission re-queries sprays from
 * offset 0, with a limit one page larger than the rows already shown. The scroll listener emits on
 * loadMore when the last row comes into view, and taps on the avatar or on a spray row are posted
 * as event-bus events.
 */
package com.syrenor.spray.ui.modules.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.UserReportApi;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.InterestSync;
import com.syrenor.spray.business.sync.SpraySync;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.detailviews.UserSprayLayout;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.modules.user.profileheader.CurrentUserProfileHeaderLayout;
import com.syrenor.spray.ui.modules.user.profileheader.ProfileHeaderView;
import com.syrenor.spray.ui.modules.user.profileheader.UserProfileHeaderLayout;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.Subscription;
import rx.subjects.BehaviorSubject;

public class UserFragment extends ObservableFragment implements View.OnClickListener {

    private RecyclingListAdapter adapter = null;
    private boolean isLoadingRooms = false;
    @InjectView(R.id.recycler_view)
    private RecyclerView recyclerView;
    @InjectView(R.id.avatarView)
    private AvatarView avatarView;
    @InjectView(R.id.progress_bar)
    private ProgressBar loadingProgress;
    @InjectView(R.id.topBar)
    private CustomTopBarView topBar;

    @Inject
    private CurrentUserProfileHeaderLayout currentUserHeaderLayout;
    @Inject
    private UserProfileHeaderLayout headerLayout;
    @Inject
    private UserSprayLayout sprayLayout;
    @Inject
    private SpraySync spraySync;
    @Inject
    private UserSync userSync;
    @Inject
    private UserReportApi userReportApi;
    @Inject
    private InterestSync interestSync;

    @Inject
    private CurrentUser currentUser;

    /**
     * Extra sprays asked for per page: the query limit is the adapter count minus the header plus
     * this, e.g. 1 header and 5 spray rows give a limit of 10.
     */
    protected final int PAGE_SIZE = 5;

    protected BehaviorSubject<Void> loadMore;
    private EndlessScrollListener endlessScrollListener;
    private LinearLayoutManager layoutManager;

    /**
     * Zero means no id was set; onResume then uses the logged-in user's id.
     */
    private long userId;
    private User currentUserValue;
    private User currentLoggedUser;
    private Subscription roomQuerySubscription;
    private Subscription loadRoomsSubscription;
    private ProfileHeaderView.UserHeaderData userData;
    private boolean wasInterestsSynced = false;

    /**
     * Adapter count recorded at the last scroll-triggered load; starting at -1 lets the first time
     * the bottom is reached always fire.
     */
    private int sizeOfLastLoading = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A BehaviorSubject seeded with a value replays it to each new subscriber, so subscribing
        // in loadRooms loads the first page at once, without any scroll.
        loadMore = BehaviorSubject.create((Void) null);

        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_SPRAY_USER_PROFILE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setRecycleChildrenOnDetach(true);
        endlessScrollListener = new EndlessScrollListener();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Blocks until currentUser emits; first() throws if that stream completes without a value.
        currentLoggedUser = currentUser.get().toBlocking().first();

        if (userId == 0) {
            userId = currentLoggedUser.getId();
        }

        // Runs on every resume, so the user, header, top bar and spray query are refreshed each
        // time the fragment comes back.
        bindToLifecycle(userSync.loadUser(userId))
                .subscribe(new SafeAction<User>(user -> {
                    currentUserValue = user;
                    // The header data and adapter are built only on the first load. Later loads
                    // put the reloaded user into the header, which keeps the type first chosen.
                    if (userData == null) {
                        // header type 0 is the logged-in user's own profile, 1 is another user's
                        userData = new ProfileHeaderView.UserHeaderData(user, currentLoggedUser.getId() == userId ? 0 : 1);
                        setListView();
                        setHeader();
                    } else {
                        userData = new ProfileHeaderView.UserHeaderData(user, userData.getType());
                        // Position 0 is the header, because the comparator always sorts the header
                        // item first.
                        adapter.replace(userData, 0);
                    }
                    // The top bar is only ever made visible here and is never hidden again, so it
                    // stays shown once a foreign profile has loaded.
                    if (!isShowedCurrentUser() && userData.getType() == 1) {
                        topBar.setVisibility(View.VISIBLE);
                        topBar.setCustomTopBarListener(new CustomTopBarListener() {
                            @Override
                            public void onLeftButtonClick(CustomButton button) {
                                showOptions(button);
                            }
                        });
                    }
                    setAvatarView(user);
                    // Resubscribing to loadMore replays its latest value, so every user load also
                    // starts a fresh spray query.
                    loadRooms(true);
                    // The flag limits the interest refresh to once per fragment instance, even
                    // though onResume runs many times.
                    if (isShowedCurrentUser() && !wasInterestsSynced) {
                        wasInterestsSynced = true;
                        interestSync.refreshUserInterests(currentUserValue);
                    }
                }));
    }

    private boolean isShowedCurrentUser() {
        // Depends on User.equals, and needs currentUserValue to be set, so it is only called after
        // loadUser has delivered a user.
        return currentUserValue.equals(currentLoggedUser);
    }

    private void showOptions(View view) {
        PopupMenu popup = new PopupMenu(
                getContext(),
                view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.user_profile, popup.getMenu());
        // Returning true consumes every menu click, but only the report item does anything.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_user_profile_report) {
                UserUtils.reportUser(userReportApi, userData.getUser(), this);
            }
            return true;
        });
        popup.show();
    }

    private void setAvatarView(User user){
        avatarView.setText(user.getDisplayName());
        avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));
        avatarView.showStroke();
        avatarView.setViewBackground(R.drawable.oval_white);
        avatarView.setTextColor(Color.WHITE);
        avatarView.setOnClickListener(this);
    }

    /**
     * Must run after setListView, because the adapter is created there.
     */
    private void setHeader(){
        if(userData != null){
            adapter.add(userData);
        }
    }

    /**
     * The header layout comes from the header type; for any type other than 0 or 1, getUserHeader
     * gives null.
     */
    private void setListView(){
         // header first, then sprays by newest server creation date
         adapter = new RecyclingListAdapter((lhs, rhs) -> {
            if (lhs instanceof ProfileHeaderView.UserHeaderData) {
                return -1;
            } else if (rhs instanceof ProfileHeaderView.UserHeaderData) {
                return 1;
            } else {
                RoomAdapterItem lhsItem = (RoomAdapterItem) lhs;
                RoomAdapterItem rhsItem = (RoomAdapterItem) rhs;

                // Rooms with the same server creation date are ordered by Utils.compare on their
                // ids, so the order stays fixed. Different dates compare rhs to lhs, so a room
                // created later comes before an earlier one.
                if (lhsItem.getRoom().getServerCreatedAt().equals(rhsItem.getRoom().getServerCreatedAt())) {
                    if(lhsItem.getRoom().getId() ==  rhsItem.getRoom().getId()){
                        return 0;
                    }
                    return Utils.compare(lhsItem.getRoom().getId(), rhsItem.getRoom().getId());
                }
                return rhsItem.getRoom().getServerCreatedAt().compareTo(lhsItem.getRoom().getServerCreatedAt());
            }
        }, sprayLayout, getUserHeader(userData.getType()));

        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private RecyclingListAdapter.Layout getUserHeader(int type){
        switch (type){
            case 1:
                return headerLayout;
            case 0:
                return currentUserHeaderLayout;
            default:
                return null;
        }
    }

    /**
     * SprayAdapterItem is a RoomAdapterItem, so the comparator and the click handler can read its
     * room.
     */
    final RoomAdapterItem getAdapterItem(Spray spray){
        return new SprayAdapterItem(spray, null, true);
    }

    private void loadRooms(boolean animate) {
        if (isLoadingRooms) return;

        loadingProgress.setVisibility(View.VISIBLE);
        isLoadingRooms = true;
        isLoadingRooms = false;
        // The flag only fades the list in, after a 200 ms delay.
        if (animate) {
            recyclerView.animate().alpha(1.0f).setStartDelay(200).start();
        }

        loadingProgress.setVisibility(View.GONE);

        // Dropping the old loadMore subscription keeps repeated resumes from stacking listeners,
        // each of which would run its own query on every emission.
        if(loadRoomsSubscription != null){
            loadRoomsSubscription.unsubscribe();
        }
        loadRoomsSubscription = bindToLifecycle(loadMore).subscribe(new SafeAction<Void>(aVoid -> {
            if (currentUserValue != null) {
                // Cancels the previous query before starting a larger one, so a slower earlier
                // result cannot update the adapter afterwards.
                if(roomQuerySubscription != null){
                    roomQuerySubscription.unsubscribe();
                }
                // The offset is always 0 and the limit grows, so each page reloads every earlier
                // spray as well; addAllWithReplace merges the rows rather than appending
                // duplicates.
                roomQuerySubscription = bindToLifecycle(spraySync.loadUserSprays(currentUserValue, 0, (adapter.getItemCount() - 1) + PAGE_SIZE))
                        .subscribe(new SafeAction<List<Spray>>(sprays -> {
                            Log.w("SPRAY", "user sprays loaded size: "+sprays.size());
                            adapter.addAllWithReplace(
                                    Stream.of(sprays).map(this::getAdapterItem).collect(Collectors.toList())
                            );
                        }));
            }
        }));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.avatarView:
                // Each URL is null when the user or that image is missing, and the event is posted
                // if either one exists.
                String pathToImage = currentUserValue != null && currentUserValue.getImage() != null ? currentUserValue.getImage().getUrl() : null;
                String url = currentUserValue != null && currentUserValue.getImageThumbnail() != null ? currentUserValue.getImageThumbnail().getUrl() : null;
                if(pathToImage != null || url != null) {
                    analyticsProvider.sendScreen(AnalyticsConstants.EVENT_OPEN_SPRAY_USER_PROFILE_FULL_IMAGE);
                    BaseEvent e = new BaseEvent.BaseEventBuilder(14)
                            .setImagePaths(url, pathToImage).build();
                    EventBusProvider.getInstance().post(e);
                }
                break;
            default:
                // Spray rows report clicks here through adapter.setClickListener; the position is
                // NO_POSITION for a view that is no longer bound, and such a click is ignored.
                int itemPosition = recyclerView.getChildAdapterPosition(v);
                if (adapter != null && itemPosition != RecyclerView.NO_POSITION) {
                    Object object = adapter.getItemOnPosition(itemPosition);
                    // The header item is not a RoomAdapterItem, so a click on it posts nothing.
                    if (object != null && object instanceof RoomAdapterItem) {
                        RoomAdapterItem model = (RoomAdapterItem) object;
                        Room room = model.getRoom();
                        BaseEvent e = new BaseEvent.BaseEventBuilder(17)
                                .room(room).build();
                        EventBusProvider.getInstance().post(e);
                    }

                }

                break;
        }

    }

    public void deleteRoom(Room room) {

    }

    public void hideRoom(Room room) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On an OK result for request code 1, the logged-in user is fetched again.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                currentUser.fetch();
            }
        }
    }

    public class EndlessScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {

            // Fires when the last adapter position is visible and the count differs from the last
            // trigger. For example, with 6 items and position 5 visible it emits and records 6,
            // and further scrolls at the bottom do nothing until a load changes the count. If a
            // load adds no new sprays, the count stays 6 and paging stops.
            if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1 && sizeOfLastLoading != adapter.getItemCount()) {
                loadMore.onNext(null);
                sizeOfLastLoading = adapter.getItemCount();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against the view never having been created.
        if(recyclerView != null) {
            recyclerView.removeOnScrollListener(endlessScrollListener);
        }
    }

    /**
     * Only takes effect if called before onResume; left unset, or set to 0, the logged-in user's
     * own profile is shown.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    private Subscriber refreshDataSubscriber = new OnNextSubscriber<UserParse>() {
        @Override
        public void next(UserParse userParse) {
            adapter.notifyDataSetChanged();
        }
    };
}
