/*
 * Callback interface for declaring relationships: a definition calls one method per relationship,
 * and the implementation decides what each call does, such as lookup by name or binding to an id.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.SelectFactory;

public interface Relationships<O extends Model<O>> extends BelongsToRelationships<O> {

    /**
     * Reads a relationship value from its owning model.
     */
    interface Getter<T, O extends Model<O>> {
        T get(O owner);
    }

    /**
     * Stores a relationship value on its owning model.
     */
    interface Setter<T, O extends Model<O>> {
        void set(O owner, T value);
    }

    <T extends Model<T>> void hasMany(String foreignColumn, ModelMetadata<T> metadata, Getter<HasMany<T>, O> getter, Setter<HasMany<T>, O> setter);

    <T extends Model<T>, H extends Model<H>> void hasManyThrough(String throughMyColumn, String throughOtherColumn, ModelMetadata<T> throughMetadata, ModelMetadata<H> hasManyMetadata, Setter<SelectFactory<H>, O> setter);
}
