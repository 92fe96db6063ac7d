/*
 * DAO created by Guice that holds the Realm provider and Android context, plus two public static
 * string constants, FIRST_OPEN and SECOND_OPEN.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.google.inject.Inject;

public class SprayTimeDao {
    public static String FIRST_OPEN = "firstOpen";
    public static String SECOND_OPEN = "secondOpen";
    private Context context;
    private RealmProvider realmProvider;
    @Inject
    public SprayTimeDao(RealmProvider realmProvider, Context context) {
        this.context = context;
        this.realmProvider = realmProvider;

    }




}
