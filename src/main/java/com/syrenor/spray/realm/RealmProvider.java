/*
 * Hands every DAO the Realm database handle it queries and writes through.
 */
package com.syrenor.spray.realm;

import android.content.Context;

import io.realm.Realm;

public class RealmProvider {
    public Realm get(Context context) {
        return Realm.getDefaultInstance();
    }
}
