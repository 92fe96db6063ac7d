/*
 * DAO created by Guice that stores the Realm provider and Android context passed in; only the
 * constructor is defined.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.google.inject.Inject;

public class DeletedRoomDao {
    private RealmProvider realmProvider;
    private Context context;

    @Inject
    public DeletedRoomDao(RealmProvider realmProvider, Context context) {
        this.realmProvider = realmProvider;
        this.context = context;
    }
}
