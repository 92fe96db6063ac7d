/*
 * In-memory stand-in for Realm 0.8x (io.realm.RealmResults): live query results. Every read runs
 * the query again, so the list follows the objects added, changed and removed in its Realm.
 */
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.find().get(location);
    }

    @Override
    public int size() {
        return query.find().size();
    }
}
