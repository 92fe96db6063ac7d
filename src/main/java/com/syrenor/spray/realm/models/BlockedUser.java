package com.syrenor.spray.realm.models;

import io.realm.RealmObject;
import io.realm.annotations.Required;

/**
 * Fields must match the columns the migration builds; both are made not nullable at version 8.
 */
public class BlockedUser extends RealmObject {
    @Required
    private String id;
    @Required
    private String blockedUserId;
}
