/*
 * A Realm-stored notification: its text, tag, integer type and extra string, set and read through
 * plain accessors.
 */
package com.syrenor.spray.realm.models;

import io.realm.RealmObject;

/**
 * One stored notification. NotificationDao finds items by the field names notificationType,
 * notificationTag and notificationExtra.
 */
public class NotificationItem extends RealmObject {
    /**
     * NotificationDao queries by field name, so renaming notificationTag, notificationType or
     * notificationExtra breaks those queries, while notificationText is only read through its
     * getter.
     */
    private String notificationText;
    private String notificationTag;
    private int notificationType;
    private String notificationExtra;

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationTag() {
        return notificationTag;
    }

    public void setNotificationTag(String notificationTag) {
        this.notificationTag = notificationTag;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationExtra() {
        return notificationExtra;
    }

    public void setNotificationExtra(String notificationExtra) {
        this.notificationExtra = notificationExtra;
    }
}
