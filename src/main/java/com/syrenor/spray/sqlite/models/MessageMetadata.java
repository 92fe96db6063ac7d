/*
 * Describes how Message rows are stored and how their links are resolved: the messages table, its
 * columns, its mappers and new instances. The constructor registers sender and location as plain
 * belongs-to links on SENDER_ID and LOCATION_ID, and registers room as a polymorphic link.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.MessageReadMapper;
import com.syrenor.spray.sqlite.mappers.MessageWriteMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class MessageMetadata extends ModelMetadata<Message> {
public MessageMetadata() {
    defineRelationships(relationships -> {
            relationships.belongsTo("sender","SENDER_ID", new UserMetadata(),
                model -> model.getSender(),
                (model, o) -> model.setSender(o));

            relationships.belongsTo("location","LOCATION_ID", new LocationMetadata(),
                model -> model.getLocation(),
                (model, o) -> model.setLocation(o));

            // The room link is polymorphic: ROOM_ID holds the id, and ROOM_TYPE tells which of the
            // two given metadata types, spray or chat, resolves it. This lets one column pair
            // point at either kind of room.
            relationships.<Room>polymorphicBelongsTo("room", "ROOM_ID", "ROOM_TYPE",
                model -> model.getRoom(),
                (model, o) -> model.setRoom(o),
                new SprayMetadata(), new ChatMetadata());
        });
}

public String table() {
    return "messages";
}

public String[] columns() {
    return Message.ALL_COLUMNS;
}

public ReadMapper<Message> readMapper(String table) {
    return new MessageReadMapper(table);
}

public WriteMapper<Message> writeMapper() {
    return new MessageWriteMapper();
}

public Message create() {
    return new Message();
}
}
