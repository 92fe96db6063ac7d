/*
 * Base fragment for a room list. It builds the RecyclerView around an adapter supplied by the
 * subclass, requests pages through the loadMore subject, and posts a bus event when a room row is
 * clicked. Subclasses must call setSync in onCreate, because onResume reads that sync's busy
 * stream to show or hide the progress bar. The shared sizeOfLastLoading counter is kept across
 * state restore and blocks a repeat load request until the item count changes. roomListShown
 * reports whether the list is between resume and pause.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.RoomListShown;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.Sync;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

import rx.subjects.BehaviorSubject;

public abstract class RoomsFragment<T extends Room, S extends Sync> extends ObservableFragment implements View.OnClickListener {

    protected RecyclerView recyclerView = null;
    protected RecyclingListAdapter adapter = null;
    protected Date newestRoom = null;
    protected LinearLayoutManager layoutManager;

    @InjectView(R.id.loadingProgress)
    private ProgressBar loadingProgress;

    private SearchView mSearchView;

    @Inject
    @RoomListShown
    private BehaviorSubject<Boolean> roomListShown;

    /**
     * Carries each request for another page to whichever subclass subscribes to it.
     */
    protected BehaviorSubject<Void> loadMore;
    protected  @Inject
    CurrentUser currentUser;
    protected User currentUserValue;

    /**
     * Item count at the last load request. The value -1 means no request yet, and since a count is
     * never negative, the first check always passes.
     */
    private int sizeOfLastLoading = -1;

    private S sync;

    public void setSync(S sync) {
        this.sync = sync;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts out holding null, so a subscriber, such as the subclass's onResume, receives a
        // first request at once and loads the first page.
        loadMore = BehaviorSubject.create((Void)null);


        // Restoring the counter stops the fragment from re-requesting a list size it had already
        // asked for before it was recreated.
        if (savedInstanceState != null) {
            sizeOfLastLoading = savedInstanceState.getInt("sizeOfLastLoading");
        }

        analyticsProvider.sendScreen(AnalyticsConstants.SCREEN_ROOMS_LIST);

        currentUser.get()
                .subscribe(new SafeAction<>(cu -> {
                    currentUserValue = cu;
                }));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("sizeOfLastLoading", sizeOfLastLoading);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());

        // Runs before the RecyclerView setup, so that the adapter exists when it is attached
        // below.
        createRecyclerViewAdapter();

        recyclerView = (RecyclerView)view.findViewById(R.id.roomsRecyclerView);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Drives paging: reaching the end of the list calls loadMoreRooms.
        recyclerView.addOnScrollListener(new EndlessScrollListener());
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);
        layoutManager.setRecycleChildrenOnDetach(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Publishes true here and false in onPause, so subscribers can tell when the list is on
        // screen.
        roomListShown.onNext(true);

        // Reads the sync set by the subclass, which must not be null here.
        bindToLifecycle(sync.isBusy())
                .subscribe(new SafeAction<>(busy -> {
                    loadingProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
                }));
    }

    @Override
    public void onPause() {
        super.onPause();
        roomListShown.onNext(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room_list, container, false);
    }


    protected abstract void createRecyclerViewAdapter();
    protected abstract RoomAdapterItem<T> getItemForAdapter(Room room);
    protected abstract int getPageSize();

    /**
     * A null list is ignored, and any other list is handed whole to setAllElements.
     */
    protected void appendRooms(List<Object> rooms) {
        if (rooms != null) {
            adapter.setAllElements(rooms);
        }
    }

    @Override
    public void onClick(View v) {
        // A position of -1 means the view is not a current child of the adapter, and then nothing
        // is posted.
        int itemPosition = recyclerView.getChildPosition(v);
        BaseEvent e;

        if (adapter != null && itemPosition != -1) {
            Object object = adapter.getItemOnPosition(itemPosition);

            if (object != null && object instanceof RoomAdapterItem) {
                RoomAdapterItem model = (RoomAdapterItem)object;
                Room room = model.getRoom();

                // Spray rooms and other rooms post different event codes, and the clicked room
                // travels with the event.
                e = new BaseEvent.BaseEventBuilder(room instanceof Spray ?
                        17 :
                        4).
                        room(room).build();

                EventBusProvider.getInstance().post(e);
            }
        }
    }

    public void deleteRoom(Room room, int typeOfDelete) {
        // Builds a fresh adapter item for the room, which matches the adapter's existing entry
        // because items compare by their room.
        deleteRoom(getItemForAdapter(room), typeOfDelete);
    }

    private void deleteRoom(RoomAdapterItem roomAdapterItem, int typeOfDelete) {
        if (roomAdapterItem!=null) {
            adapter.remove(roomAdapterItem);
            // With InboxFragment's page size of 10 and its header, 10 remaining items (the header
            // plus 9 rooms) give 9 < 10, so another page is requested.
            if (adapter.getItemCount()-1<getPageSize()) {
                loadMoreRooms();
            }
        }
    }

    public void removeRoomFromList(Room room) {
        adapter.remove(getItemForAdapter(room));
    }

    private void loadMoreRooms() {
        if (sizeOfLastLoading!=adapter.getItemCount()) { // Skip if the list size is unchanged since the last request
            loadMore.onNext(null);
            // Records the size after asking, so that repeated scroll events at the same size
            // trigger only one request.
            sizeOfLastLoading = adapter.getItemCount();
        }
    }

    public class EndlessScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Fires once the last item is visible: with 20 items, position 19 exceeds 18. An empty
            // list also fires, since -1 > -2.
            if (layoutManager.findLastVisibleItemPosition() > layoutManager.getItemCount() - 2) {
                loadMoreRooms();
            }

            onScrolledList(recyclerView, dx, dy);
        }
    }

    /**
     * Hook for subclasses, called after each scroll check. It does nothing by default.
     */
    protected void onScrolledList(RecyclerView recyclerView, int dx, int dy) {};

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment can outlive its view, so the RecyclerView, adapter and click listener are
        // let go here. onViewCreated builds new ones if the view is created again.
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (adapter != null) {
            adapter.setClickListener(null);
            adapter.clear();
            adapter = null;
        }

        if (mSearchView != null) {
            mSearchView = null;
        }
    }
}
