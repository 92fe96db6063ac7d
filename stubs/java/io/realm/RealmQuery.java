/*
 * In-memory stand-in for Realm 0.8x (io.realm.RealmQuery): a query over one model class.
 * Conditions on fields by name are joined with AND; results keep the order in which the objects
 * were stored.
 */
package io.realm;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Map.Entry<String, Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new AbstractMap.SimpleEntry<>(fieldName, value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        conditions.add(new AbstractMap.SimpleEntry<>(fieldName, value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /**
     * The first match, or null when nothing matches.
     */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    List<E> find() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : realm.objects(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : conditions) {
                matches &= Objects.equals(Realm.get(object, condition.getKey()), condition.getValue());
            }
            if (matches) {
                found.add(clazz.cast(object));
            }
        }
        return found;
    }
}
