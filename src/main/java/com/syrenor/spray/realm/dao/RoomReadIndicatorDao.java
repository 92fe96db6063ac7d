/*
 * Saves and looks up the RoomReadIndicator for a room in Realm. A save replaces any stored
 * indicator with the same primary key, and a lookup matches on roomId.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.syrenor.spray.realm.models.RoomReadIndicator;
import com.google.inject.Inject;

import io.realm.Realm;

public class RoomReadIndicatorDao {
    private Context context;
    private RealmProvider realmProvider;

    @Inject
    public RoomReadIndicatorDao(RealmProvider realmProvider, Context context) {
        this.context = context;
        this.realmProvider = realmProvider;
    }

    public void saveMessageInRoom(RoomReadIndicator roomReadIndicator) {
        // A null indicator is ignored, so no transaction is opened.
        if (roomReadIndicator != null) {
            Realm realm = realmProvider.get(context);
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(roomReadIndicator);
                }
            });
        }
    }

    public RoomReadIndicator getRoomIndicatorForRoom(String roomId) {
        // Returns null when no indicator is stored for this roomId.
        return realmProvider.get(context).where(RoomReadIndicator.class).equalTo("roomId", roomId).findFirst();
    }
}
