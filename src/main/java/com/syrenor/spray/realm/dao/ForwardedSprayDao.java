/*
 * DAO created by Guice that holds the Realm provider and Android context given to it; it defines
 * only a constructor.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.google.inject.Inject;

public class ForwardedSprayDao {
    private RealmProvider realmProvider;
    private Context context;

    @Inject
    public ForwardedSprayDao(RealmProvider realmProvider, Context context) {
        this.realmProvider = realmProvider;
        this.context = context;
    }
}
