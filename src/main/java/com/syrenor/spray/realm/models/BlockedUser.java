package com.syrenor.spray.realm.models;

import io.realm.RealmObject;

/**
 * Fields must match the columns the migration builds; both are made not nullable at version 8.
 */
public class BlockedUser extends RealmObject {
    private String id;
    private String blockedUserId;
}
