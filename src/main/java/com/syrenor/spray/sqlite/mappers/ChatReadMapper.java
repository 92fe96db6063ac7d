/*
 * Reads chat rows: RoomReadMapper fills the room columns every room type shares, then readRoom
 * adds only the prefixed CHAT_NAME column.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.ChatMetadata;

public class ChatReadMapper extends RoomReadMapper<Chat> {

    public ChatReadMapper(String prefix) {
        super(prefix, new ChatMetadata());
    }

    @Override
    public void readRoom(Chat chat, Cursor cursor) {
        chat.setChatName(readString(cursor, "CHAT_NAME"));
    }
}
