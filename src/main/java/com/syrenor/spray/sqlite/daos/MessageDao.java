/*
 * Reads messages for a room, which is identified by its id plus a type string: "sprays" for a
 * Spray and "chats" otherwise. Both queries here must use that same mapping. forRoom emits a
 * capped list of the room's messages with "sender" included. newestServerUpdatedAt emits the
 * latest server timestamp.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.MessageMetadata;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.Date;
import java.util.List;

import rx.Observable;

public class MessageDao extends SyncedDao<Message> {

    @Inject
    public MessageDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new MessageMetadata(), db, modelWriter);
    }

    public Observable<List<Message>> forRoom(Room room, int limit) {
        Select<Message> query = getQueryForRoom(room, limit);
        return fromSelect(query);
    }

    /**
     * The latest SERVER_UPDATED_AT among the room's messages, or the epoch when it has none.
     */
    public Observable<Date> newestServerUpdatedAt(Room room) {
        // The stored value is read as epoch milliseconds. mapToOneOrDefault emits new Date(0) when
        // the query returns no row, so subscribers always receive a Date.
        return db.createQuery(metadata.table(), "select SERVER_UPDATED_AT from " + metadata.table()
                        + " where ROOM_ID = ? and ROOM_TYPE = ? order by SERVER_UPDATED_AT DESC limit 1",
                String.valueOf(room.getId()), room instanceof Spray ? "sprays" : "chats")
                .mapToOneOrDefault(cursor -> new Date(cursor.getLong(0)), new Date(0));
    }

    /**
     * Orders by SEND_DATE newest first. The where clauses use column aliases, while the order
     * clause uses the raw column name.
     */
    private Select<Message> getQueryForRoom(Room room, int limit) {
        return new Select<>(metadata)
                .include("sender")
                .where(metadata.columnAlias("ROOM_ID") + " = ? ", String.valueOf(room.getId()))
                .where(metadata.columnAlias("ROOM_TYPE") + " = ? ", (room instanceof Spray ? "sprays" : "chats"))
                .limit(limit)
                .order("SEND_DATE DESC ");
    }

}
