/*
 * Stores and reads ContactUser records in Realm. Saving gets a Realm from the provider, writes
 * inside a transaction and then closes that Realm. Reading returns the results of a query over all
 * ContactUser records as a List.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.syrenor.spray.realm.models.ContactUser;
import com.google.inject.Inject;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class ContactUserDao {

    private RealmProvider realmProvider;
    private Context context;
    @Inject
    public ContactUserDao(RealmProvider realmProvider, Context context) {
        this.realmProvider = realmProvider;
        this.context = context;
    }

    public void saveContactUser(ContactUser contactUser) {

        Realm realm = realmProvider.get(context);
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Only the id is copied onto the newly created managed object; the argument's
                    // other fields are not stored.
                    ContactUser userToSave = realm.createObject(ContactUser.class);
                    userToSave.setId(contactUser.getId());
                }
            });
        } finally {
            // Closing in finally releases this Realm even when the transaction throws.
            realm.close();
        }
    }

    public List<ContactUser> getSavedContactUsers() {
        // RealmResults implements List, so the query result is returned directly; an empty table
        // gives an empty list, not null.
        RealmResults<ContactUser> resultList = realmProvider.get(context).where(ContactUser.class).findAll();
        return resultList;
    }
}
