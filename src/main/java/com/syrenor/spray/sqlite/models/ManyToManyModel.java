/*
 * Base class for join models that link two other models. The key is the pair of ids of the two
 * linked models, read through the two getters the metadata supplies. ManyToManyKey compares both
 * ids, so it can serve as a key in a map or set.
 */
package com.syrenor.spray.sqlite.models;

public abstract class ManyToManyModel<T extends ManyToManyModel<T>> extends Model<T> {
public abstract ManyToManyModelMetadata<T> getMetadata();

public ManyToManyKey getKey() {
    long firstId = getMetadata().getFirstManyToManyGetter().get((T) this).getId();
    long secondId = getMetadata().getSecondManyToManyGetter().get((T) this).getId();

    // An id of -1 means the linked model has not been created yet. For example, a join whose first
    // model was never saved throws here instead of producing a key that contains -1.
    if ( firstId == -1 || secondId == -1 ) {
        // These objects haven't been created yet
        // - we must be working with a partially constructed model
        throw new RuntimeException("One of the ManyToMany keys is not initialized");
    }

    return new ManyToManyKey(firstId, secondId);
}

public static class ManyToManyKey {
    private long id1;
    private long id2;

    public ManyToManyKey(long id1, long id2) {
        this.id1 = id1;
        this.id2 = id2;
    }

    public long getFirstId() {
        return id1;
    }

    public long getSecondId() {
        return id2;
    }

    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        ManyToManyKey that = (ManyToManyKey)o;
        return id1 == that.id1 && id2 == that.id2;
    }

    public int hashCode() {
        // Each 64-bit id is folded into 32 bits by xoring its high and low halves. The two results
        // are then combined with the usual multiplier of 31, so keys that are equal under equals
        // get equal hashes.
        int r = (int)(id1 ^ id1>>>32);
        r = 31 * r + (int)(id2 ^ id2>>>32);
        return r;
    }
}
}
