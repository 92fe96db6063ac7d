package com.syrenor.spray.realm.models;

import io.realm.RealmObject;
import io.realm.annotations.Required;

/**
 * Fields must match the columns the migration builds at version 6.
 */
public class HiddenRoom extends RealmObject {
    @Required
    private String id;
    private long updatedAt;
}
