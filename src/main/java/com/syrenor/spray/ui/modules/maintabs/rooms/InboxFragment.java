/*
 * Shows the user's chats as a paged, sorted list below a single header. onCreate hands the chat
 * sync to the base fragment, which needs it for its busy indicator. It also keeps the sync active
 * only while both the network flag and the resumed flag hold. In onResume, each load-more signal
 * cancels any earlier query and asks the sync for the first item-count-plus-ten chats. Those
 * results go to appendRooms as new adapter items.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import android.os.Bundle;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.IsNetworkAvailable;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.detailviews.RoomLayout;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.header.Header;
import com.syrenor.spray.util.And;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class InboxFragment extends RoomsFragment<Chat, ChatSync> {

    @Inject
    private RoomLayout roomLayout;

    @Inject
    private ChatSync chatSync;

    @Inject
    private SprayBoxHeaderLayout sprayBoxHeaderLayout;

    @IsNetworkAvailable
    @Inject
    private BehaviorSubject<Boolean> isNetworkAvailable;
    private Subscription querySubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onResume, where the base class subscribes to this sync's busy stream.
        setSync(chatSync);

        // Combines the latest network and resumed flags through And and passes each result to
        // chatSync.setActive on the main thread, for as long as the lifecycle binding lasts.
        bindToLifecycle(Observable.combineLatest(isNetworkAvailable, isResumed, new And()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SafeAction<>(chatSync::setActive));
    }

    @Override
    protected void createRecyclerViewAdapter() {
        // Header sorts before every room item, and rooms go newest serverUpdatedAt first, with
        // equal timestamps broken by Utils.compare on ids. For example, with l updated at 09:00
        // and r at 10:00, r.compareTo(l) is positive, so the 10:00 chat is placed first.
        adapter = new RecyclingListAdapter((lhs, rhs) -> {
            int result;

            if (lhs instanceof Header) {
                result = -1;
            } else if (rhs instanceof Header) {
                result = 1;
            } else {
                Chat l = (Chat) ((RoomAdapterItem) lhs).getRoom();
                Chat r = (Chat) ((RoomAdapterItem) rhs).getRoom();

                if (l.getServerUpdatedAt().equals(r.getServerUpdatedAt())) {
                    result = Utils.compare(l.getId(), r.getId());
                } else {
                    result = r.getServerUpdatedAt().compareTo(l.getServerUpdatedAt());
                }
            }

            return result;
        }, roomLayout, sprayBoxHeaderLayout);
        // Added once, before any room, so that the comparator keeps it at the top.
        adapter.add(new Header());
        adapter.setClickListener(this);
    }

    @Override
    protected int getPageSize() {
        // The base class reads this in deleteRoom to decide when too few items remain and another
        // page must be loaded.
        return 10;
    }

    @Override
    protected RoomAdapterItem getItemForAdapter(Room room) {
        return getAdapterItem((Chat) room);
    }

    /**
     * Every chat item is built as editable. Items compare by their chat, so a fresh item matches
     * the one already held in the adapter.
     */
    final RoomAdapterItem getAdapterItem(Chat model) {
        return new ChatAdapterItem(model, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        bindToLifecycle(loadMore)
                .subscribe(new SafeAction(loadMoreRoomsEvent -> {
                    // Only one chat query stays live, so results from an older, smaller request
                    // cannot arrive after a newer one.
                    if (querySubscription != null) {
                        querySubscription.unsubscribe();
                    }

                    // Asks for the rows from offset 0 up to the item count plus 10, and that count
                    // includes the header. With the header and 10 chats shown, the next query asks
                    // for 21. toBlocking().first() waits for the current user to be emitted.
                    querySubscription = bindToLifecycle(chatSync.forUser(currentUser.get().toBlocking().first(), 0, adapter.getItemCount() + 10))
                            .subscribe(new SafeAction(chats -> {
                            // An empty result leaves the list as it is.
                            if (((List)chats).size() > 0) {
                                appendRooms((List) Stream.of((List<Chat>)chats).map(c -> getAdapterItem(c)).collect(Collectors.toList()));
                            }
                        }));
                }));
    }
}
