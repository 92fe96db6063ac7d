package com.syrenor.spray.realm.models;

import io.realm.RealmObject;

/**
 * Fields must match the columns the migration builds at version 6.
 */
public class HiddenRoom extends RealmObject {
    private String id;
    private long updatedAt;
}
