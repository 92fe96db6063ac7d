/*
 * In-memory stand-in for Realm 0.8x (io.realm.internal.ColumnType): the column types the
 * migration uses.
 */
package io.realm.internal;

public enum ColumnType {
    BOOLEAN, INTEGER, STRING
}
