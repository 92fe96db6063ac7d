/*
 * Keeps NotificationItem records in Realm, matched by type, tag and extra. addNotification updates
 * the text of a matching record or else creates a new one. Deletion works on a single managed
 * item, on the first match by type and tag, or on every item of one type. Each method gets its
 * Realm from the provider and makes its changes inside executeTransaction.
 */
package com.syrenor.spray.realm.dao;

import android.content.Context;

import com.syrenor.spray.realm.RealmProvider;
import com.syrenor.spray.realm.models.NotificationItem;
import com.google.inject.Inject;

import io.realm.Realm;

import java.util.List;

public class NotificationDao {
    private Context context;
    private RealmProvider realmProvider;

    @Inject
    public NotificationDao(RealmProvider realmProvider, Context context) {
        this.context = context;
        this.realmProvider = realmProvider;
    }

    public List<NotificationItem> getCurrentNotificationsForType(int notificationType) {
        // findAll gives an empty list when no item has this type.
        return realmProvider.get(context).where(NotificationItem.class)
                .equalTo("notificationType", notificationType).findAll();
    }

    public void addNotification(int notificationType, String notificationTag,
                                String notificationText, String notificationExtra) {
        Realm realm = realmProvider.get(context);
        // All three fields must match; findFirst returns null when none does, which selects the
        // insert branch.
        NotificationItem item = realm.where(NotificationItem.class)
                .equalTo("notificationType", notificationType).equalTo("notificationTag", notificationTag)
                .equalTo("notificationExtra", notificationExtra).findFirst();

        if (item != null) {
            // The found item is managed, so its setter must run inside a write transaction.
            realm.executeTransaction(transactionRealm -> {
                item.setNotificationText(notificationText);
            });
        } else {
            realm.executeTransaction(transactionRealm -> {
                NotificationItem savingObject = transactionRealm.createObject(NotificationItem.class);
                savingObject.setNotificationType(notificationType);
                savingObject.setNotificationTag(notificationTag);
                savingObject.setNotificationText(notificationText);
                savingObject.setNotificationExtra(notificationExtra);
            });
        }
    }

    /**
     * The item must be a managed object; removeFromRealm deletes it within this transaction.
     */
    public void deleteNotification(NotificationItem notificationItem) {
        Realm realm = realmProvider.get(context);
        realm.executeTransaction(transactionRealm -> {
            notificationItem.removeFromRealm();
        });
    }

    public void deleteNotification(int notificationType, String notificationTag) {
        Realm realm = realmProvider.get(context);
        // Extra is not matched here, so when several items share type and tag only the first one
        // found is removed.
        NotificationItem item = realm.where(NotificationItem.class)
                .equalTo("notificationType", notificationType).equalTo("notificationTag", notificationTag)
                .findFirst();
        if (item != null) {
            realm.executeTransaction(transactionRealm -> {
                item.removeFromRealm();
            });
        }
    }

    public void deleteNotificationsForType(int type) {
        List<NotificationItem> notificationItemList = getCurrentNotificationsForType(type);
        if (notificationItemList != null && !notificationItemList.isEmpty()) {
            // Going from the last index down keeps the remaining indices valid if the results
            // shrink as each item is deleted.
            for (int i = notificationItemList.size() - 1; i >= 0; i--) {
                deleteNotification(notificationItemList.get(i));
            }
        }
    }
}
