/*
 * DAO created by Guice that holds the Realm provider and Android context; it offers only the
 * constructor.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.google.inject.Inject;

public class LikeDao {
    private RealmProvider realmProvider;
    private Context context;

    @Inject
    public LikeDao(RealmProvider realmProvider, Context context) {
        this.realmProvider = realmProvider;
        this.context = context;
    }
}
