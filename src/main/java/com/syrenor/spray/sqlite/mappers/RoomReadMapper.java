/*
 * Reads the send date and the people-in-range count that every room type shares, then passes the
 * same row to readRoom for the subclass's own columns.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.Room;

public abstract class RoomReadMapper<T extends Room<T>> extends SyncedReadMapper<T> {

    public RoomReadMapper(String prefix, ModelMetadata<T> metadata) {
        super(prefix, metadata);
    }

    @Override
    public void readSyncedModel(T room, Cursor cursor) {
        // SEND_DATE is read as epoch milliseconds, the form RoomWriteMapper stores with getTime().
        room.setSendDate(readDate(cursor, "SEND_DATE"));
        room.setNumberOfPeopleInRange(readInt(cursor, "NUMBER_OF_PEOPLE_IN_RANGE"));
        readRoom(room, cursor);
    }

    public abstract void readRoom(T room, Cursor cursor);
}
