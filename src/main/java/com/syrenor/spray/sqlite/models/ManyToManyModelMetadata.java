/*
 * Adds to the model metadata the two getters and the two column names that identify each side of a
 * many-to-many join.
 */
package com.syrenor.spray.sqlite.models;

public abstract class ManyToManyModelMetadata<T extends Model<T>> extends ModelMetadata<T> {
public abstract Relationships.Getter<Model, T>  getFirstManyToManyGetter();
public abstract Relationships.Getter<Model, T>  getSecondManyToManyGetter();

public abstract String getFirstManyToManyColumn();
public abstract String getSecondManyToManyColumn();
}
