/*
 * DAO created by Guice that keeps the Realm provider and Android context it receives; it has only
 * its constructor.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.google.inject.Inject;

public class BlockedUserDao {
    private Context context;
    private RealmProvider realmProvider;
    @Inject
    public BlockedUserDao(RealmProvider realmProvider, Context context) {
        this.context = context;
        this.realmProvider = realmProvider;

    }


}
