/*
 * Lets a model type O declare belongs-to links, each with a getter and setter on O. A link either
 * uses one foreign-key column to a single target metadata, or is polymorphic, using separate type
 * and id key columns across several target metadata.
 */
package com.syrenor.spray.sqlite.models;

public interface BelongsToRelationships<O extends Model<O>> {
    <T extends Model<T>> void belongsTo(
            String name,
            String foreignKey,
            ModelMetadata<T> metadata,
            Relationships.Getter<T, O> getter,
            Relationships.Setter<T, O> setter);

    <T extends Model<T>> void polymorphicBelongsTo(
            String name,
            String targetTypeKey,
            String targetIdKey,
            Relationships.Getter<T, O> getter,
            Relationships.Setter<T, O> setter,
            ModelMetadata<? extends T>... metadataArray);
}
