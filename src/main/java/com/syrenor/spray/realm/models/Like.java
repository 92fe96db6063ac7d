package com.syrenor.spray.realm.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Fields must match the columns the migration builds at version 4, id being the primary key.
 */
public class Like extends RealmObject {
    @PrimaryKey
    private String id;
    @Required
    private String roomId;
    @Required
    private String userId;
}
