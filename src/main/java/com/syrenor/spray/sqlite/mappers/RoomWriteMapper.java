/*
 * Writes the room columns that every room type shares, then lets writeRoom add the subclass's own
 * columns, mirroring RoomReadMapper.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.Room;

public abstract class RoomWriteMapper<T extends Room<T>> extends SyncedWriteMapper<T> {

    @Override
    public void writeSyncedModel(T room, ContentValues contentValues) {
        // With no send date the SEND_DATE key is omitted rather than put as NULL.
        if(room.getSendDate() != null) {
            contentValues.put("SEND_DATE", room.getSendDate().getTime());
        }

        contentValues.put("NUMBER_OF_PEOPLE_IN_RANGE", room.getNumberOfPeopleInRange());
        writeRoom(room, contentValues);
    }

    public abstract void writeRoom(T room, ContentValues contentValues);
}
