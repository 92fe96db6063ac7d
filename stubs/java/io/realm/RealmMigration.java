/*
 * In-memory stand-in for Realm 0.8x (io.realm.RealmMigration): the migration callback. Gets the
 * Realm and the version the store has, returns the version it reached.
 */
package io.realm;

public interface RealmMigration {
    long execute(Realm realm, long version);
}
