/*
 * Shows the spray box list, with the user's sprays ordered newest first under a single header row,
 * and ties a radar widget and a go-up button to the list's scroll state. In onCreate it registers
 * spraySync and switches it on or off from the And of network availability and the resumed state.
 * In onResume, each loadMore emission or change of user id cancels the previous query and asks
 * spraySync for more rows, which are turned into adapter items and appended. Injected
 * BehaviorSubjects are shared with other components: scroll position pushes states into
 * sprayBoxRadarViewVisibility. fullScreenRadarVisibility switches between the full-screen radar
 * and the list and hides the go-up button.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.syrenor.spray.FullScreenRadarVisibility;
import com.syrenor.spray.IsNetworkAvailable;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.SprayBoxRadarViewVisibility;
import com.syrenor.spray.business.sync.SpraySync;
import com.syrenor.spray.realm.dao.NotificationDao;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.detailviews.SprayLayout;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.GoUpView;
import com.syrenor.spray.ui.widget.header.Header;
import com.syrenor.spray.ui.widget.radars.FullScreenRadarFrameView;
import com.syrenor.spray.ui.widget.radars.RadarView;
import com.syrenor.spray.ui.widget.radars.SprayRadarHeaderLayout;
import com.syrenor.spray.util.And;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.BehaviorSubject;

/**
 * Fragment showing top-level spray box View
 */
public class SprayBoxFragment extends RoomsFragment<Spray, SpraySync> {

    private GoUpView goUpView;
    /**
     * Remembers the last state pushed to sprayBoxRadarViewVisibility, so onScrolledList emits only
     * when the list crosses position 1 and not on every scroll event.
     */
    private boolean isSprayBoxRadarVisible;

    @Inject
    private SprayLayout sprayLayout;

    private FullScreenRadarFrameView fullScreenRadar;

    @Inject
    private NotificationDao notificationDao;

    @Inject
    private SpraySync spraySync;

    @SprayBoxRadarViewVisibility
    @Inject
    private BehaviorSubject<RadarView.RadarViewState> sprayBoxRadarViewVisibility;

    @FullScreenRadarVisibility
    @Inject
    private BehaviorSubject<Integer> fullScreenRadarVisibility;

    @Inject
    private SprayRadarHeaderLayout sprayRadarHeaderLayout;

    @Inject
    private @IsNetworkAvailable BehaviorSubject<Boolean> isNetworkAvailable;

    /**
     * The query currently feeding the adapter; each new loadMore or user emission in onResume
     * replaces it.
     */
    private Subscription querySubscription;

    /**
     * Number of extra rows requested beyond those already listed each time a query is started.
     */
    protected final int PAGE_SIZE = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSync(spraySync);
        // combineLatest emits only after both subjects have emitted once, and the sync is set
        // active with the combined value of the latest pair each time either changes.
        bindToLifecycle(Observable.combineLatest(isNetworkAvailable, isResumed, new And()))
            .subscribe(new SafeAction<Boolean>(spraySync::setActive));
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        loadTutorialRooms();
        fullScreenRadar = (FullScreenRadarFrameView) v.findViewById(R.id.spray_box_layout_radar_view);
        // The radar starts compressed; onResume resets it the same way because the fragment can
        // resume with the view still alive.
        fullScreenRadar.setViewAsCompressed();

        goUpView = (GoUpView) v.findViewById(R.id.activity_main_tabs_go_up);
        goUpView.setOnClickListener(this);

        // A value of 1 is the same value that onResume uses to show the full-screen radar, so the
        // go-up button is hidden while the radar covers the list.
        bindToLifecycle(fullScreenRadarVisibility)
         .subscribe(new OnNextSubscriber<Integer>() {
             @Override
             public void next(Integer value) {
                 if(goUpView != null && value == 1)
                     goUpView.setVisibilityWithAnimation(View.GONE);
             }
         });
    }

    @Override
    protected void createRecyclerViewAdapter() {
        // Header items always sort before everything, and any other item is cast to
        // SprayAdapterItem. Sprays order by receivedAt descending: with room1 at 10 and room2 at
        // 20, room2.compareTo(room1) is positive, so the newer room2 comes first. Equal times fall
        // back to Utils.compare on the ids, so the order stays stable.
        adapter = new RecyclingListAdapter(new Comparator<Object>() {
            @Override
            public int compare(Object i1, Object i2) {
                int result;
                if (i1 instanceof Header) {
                    result = -1;
                } else if (i2 instanceof Header) {
                    result = 1;
                } else {
                    Spray room1 = ((SprayAdapterItem) i1).getRoom();
                    Spray room2 = ((SprayAdapterItem) i2).getRoom();
                    if (room1.getReceivedAt().equals(room2.getReceivedAt())) {
                        result = Utils.compare(room1.getId(), room2.getId());
                    } else {
                        result = room2.getReceivedAt().compareTo(room1.getReceivedAt());
                    }
                }
                return result;
            }
        }, sprayLayout, sprayRadarHeaderLayout);

        // The header occupies position 0, which onScrolledList relies on when it treats a first
        // visible position below 1 as being at the top.
        adapter.add(new Header());
        adapter.setClickListener(this);
    }

    /**
     * Sprays whose sender equals currentUserValue get view cell type 2, and every other spray
     * keeps the item's default type.
     */
    final RoomAdapterItem getAdapterItem(Spray spray) {
        SprayAdapterItem item = new SprayAdapterItem(spray, null, true);
        if (spray.getSender().equals(currentUserValue)) {
            item.setViewCellType(2);
        }
        return item;
    }

    /**
     * Both checks compare against position 1, the first spray row after the header, and the flag
     * makes each branch fire once per crossing.
     */
    @Override
    protected void onScrolledList(RecyclerView recyclerView, int dx, int dy) {
        // show the spray box radar while the list is at the top, hide it once scrolled past the header
        if (layoutManager.findFirstVisibleItemPosition() < 1 && !isSprayBoxRadarVisible) {
            sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(2, true));
            isSprayBoxRadarVisible = true;
        } else if (layoutManager.findFirstVisibleItemPosition() >= 1 && isSprayBoxRadarVisible) {
            sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(3, true));
            isSprayBoxRadarVisible = false;
        }

        if(goUpView != null) {
            // The go-up button is decided 300 ms after the scroll event, using the position at
            // that time and the dy from the event. For example, with the first visible item at 4
            // and dy of -12 it is shown, while with dy of 8 it is hidden. At positions 0 and 1 it
            // is always hidden.
            bindToLifecycle(Observable.just(dy)
                    .delay(300, TimeUnit.MILLISECONDS))
                    .subscribe(new SafeAction<Integer>(t -> {
                        if (layoutManager.findFirstVisibleItemPosition() > 1
                                && t <= 0) {
                            goUpView.setVisibilityWithAnimation(View.VISIBLE);
                        } else {
                            goUpView.setVisibilityWithAnimation(View.GONE);
                        }
                    }));
        }
    }

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the spray box clears the grouped notification tracked by notificationDao.
        Utils.cancelGroupNotification(getContext(), notificationDao);

        // distinctUntilChanged on the user id keeps updates to the same user from starting a new
        // query, and the combiner drops the Void from loadMore and passes only the user on.
        bindToLifecycle(Observable.combineLatest(loadMore,
                        currentUser.get()
                                .distinctUntilChanged(new Func1<User, Object>() {
                                    @Override
                                    public Object call(User user) {
                                        return user.getId();
                                    }
                                }),
                        new Func2<Void, User, User>() {
                            @Override
                            public User call(Void v, User s) {
                                return s;
                            }
                        }))
        .subscribe(new SafeAction<User>(user -> {
            // Only one query may write into the adapter, so the earlier one is dropped before the
            // next is started.
            if(querySubscription != null) querySubscription.unsubscribe();
            long lastOpen = SettingsManager.getInstance(getActivity()).getLastAppOpen();
            // The third argument is the number of rows already shown, not counting the header,
            // plus one page. With the header and 5 sprays listed, it is 6 - 1 + 5 = 10. The last
            // app-open time from SettingsManager is passed through unchanged.
            querySubscription = bindToLifecycle(
                    spraySync.forUser(user, 0, adapter.getItemCount() - 1 + PAGE_SIZE, lastOpen))
                        .subscribe(new SafeAction<List<Spray>>(sprays -> {
                            // Each spray goes through getAdapterItem, so the sender check and cell
                            // type apply to every appended row.
                            appendRooms(Stream.of(sprays)
                                    .map(new Function<Spray, RoomAdapterItem>() {
                                        @Override
                                        public RoomAdapterItem apply(Spray spray) {
                                            return getAdapterItem(spray);
                                        }
                                    })
                                    .collect(Collectors.toList()));
                            adapter.add(new Header());
                        }));}));

        // The radar is null after onDestroyView, and in that case the visibility subscription is
        // not made.
        if(fullScreenRadar != null) {
            fullScreenRadar.setViewAsCompressed();
            fullScreenRadarVisibility.compose(this.<Integer>bindToLifecycle())
                    .subscribe(new OnNextSubscriber<Integer>() {
                        @Override
                        public void next(Integer value) {
                            // Because the subject is a BehaviorSubject, its latest value replays
                            // on subscribe. A value of 1 shows the full-screen radar and hides the
                            // list, 2 does the reverse, and any other value changes nothing.
                            switch (value) {
                                case 1:
                                    if (fullScreenRadar != null)
                                        fullScreenRadar.showAnimation();
                                    if (recyclerView != null)
                                        recyclerView.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    if (recyclerView != null)
                                        recyclerView.setVisibility(View.VISIBLE);
                                    if (fullScreenRadar != null)
                                        fullScreenRadar.hideAnimation();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_spray_box, container, false);
    }

    private void loadTutorialRooms() {
    }

    @Override
    protected RoomAdapterItem getItemForAdapter(Room room) {
        return null;
    }

    /**
     * Returns null once onDestroyView has run.
     */
    public FullScreenRadarFrameView getRadar() {
        return fullScreenRadar;
    }

    @Override
    public void onClick(View view) {
        // The go-up button is handled here, and every other click goes to the parent's handler.
        if (view.getId() == R.id.activity_main_tabs_go_up) {
            recyclerView.smoothScrollToPosition(0);
            return;
        }
        super.onClick(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the field after destroy makes the null checks in onResume and in the radar
        // visibility callback skip the released view.
        if(fullScreenRadar != null) {
            fullScreenRadar.destroy();
            fullScreenRadar = null;
        }
    }
}
