/*
 * In-memory stand-in for Realm 0.8x (io.realm.RealmObject): base of the stored models. A managed
 * object is the very instance kept in its Realm's store, so changes made to it are stored.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    /**
     * Removes this managed object from its Realm; only inside a write transaction.
     */
    public void removeFromRealm() {
        realm.remove(this);
    }
}
