package com.syrenor.spray.sqlite;

import com.syrenor.spray.sqlite.models.Model;

/**
 * A marker interface for the different "has many" classes.
 */
public interface HasMany<T extends Model<T>> {
}
