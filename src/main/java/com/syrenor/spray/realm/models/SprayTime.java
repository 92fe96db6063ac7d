/*
 * Realm record for one object id, storing an appear time, an interaction flag and two open times.
 * Migration adds the flag and the open-time columns in its later schema steps.
 */
package com.syrenor.spray.realm.models;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class SprayTime extends RealmObject {
    private boolean isInteraction;
    private long appearTime;
    /**
     * Stored as a non-null column, which version 8 of the migration enforces.
     */
    @Required
    private String objectId;
    private long firstOpen;
    private long secondOpen;


    public boolean isInteraction() {
        return isInteraction;
    }

    public void setInteraction(boolean interaction) {
        isInteraction = interaction;
    }

    public long getAppearTime() {
        return appearTime;
    }

    public void setAppearTime(long appearTime) {
        this.appearTime = appearTime;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getFirstOpen() {
        return firstOpen;
    }

    public void setFirstOpen(long firstOpen) {
        this.firstOpen = firstOpen;
    }

    public long getSecondOpen() {
        return secondOpen;
    }

    public void setSecondOpen(long secondOpen) {
        this.secondOpen = secondOpen;
    }

}
