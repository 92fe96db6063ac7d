package com.syrenor.spray.realm.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * The last message seen in a room, one per room: roomId is the primary key. Both ids are local
 * SQLite ids as strings.
 */
public class RoomReadIndicator extends RealmObject {
    @PrimaryKey
    private String roomId;
    @Required
    private String messageId;

    public RoomReadIndicator() {
    }

    public RoomReadIndicator(String roomId, String messageId) {
        this.roomId = roomId;
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
