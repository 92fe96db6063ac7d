/*
 * Supplies the recycling list adapter with the row layout and view holder for RoomAdapterItem
 * entries. The constructor receives the injected data-access objects and sync service once, and
 * every RoomViewHolder it creates shares those same instances and the same current User.
 */
package com.syrenor.spray.ui.modules.detailviews;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.realm.dao.RoomReadIndicatorDao;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.google.inject.Inject;

public class RoomLayout implements RecyclingListAdapter.Layout<RoomAdapterItem> {

    private RoomReadIndicatorDao roomReadIndicatorDao;
    private User currentUser;
    private UserDao userDao;
    private ChatDao chatDao;
    private UserSync userSync;

    @Inject
    public RoomLayout(RoomReadIndicatorDao roomReadIndicatorDao, CurrentUser currentUser, UserDao userDao, ChatDao chatDao, UserSync userSync) {
        this.roomReadIndicatorDao = roomReadIndicatorDao;
        // Blocks the calling thread until the CurrentUser observable emits, then keeps that first
        // User for the life of this layout; with RxJava's toBlocking().first(), an observable that
        // completes without a value throws here instead.
        this.currentUser = currentUser.get().toBlocking().first();
        this.userDao = userDao;
        this.chatDao = chatDao;
        this.userSync = userSync;
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_message_room;
    }

    @Override
    public ListItemViewHolder<RoomAdapterItem> getViewHolder(View view) {
        return new RoomViewHolder(view, roomReadIndicatorDao, currentUser, userDao, chatDao, userSync);
    }

    @Override
    public boolean isHandled(Object item) {
        // Accepts any RoomAdapterItem; RoomViewHolder later casts the item's room to Chat.
        return item instanceof RoomAdapterItem;
    }
}
