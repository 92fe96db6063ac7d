/*
 * Puts a chat's CHAT_NAME after RoomWriteMapper has put the room columns every room type shares.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.Chat;

public class ChatWriteMapper extends RoomWriteMapper<Chat> {
    @Override
    public void writeRoom(Chat chat, ContentValues contentValues) {
        contentValues.put("CHAT_NAME", chat.getChatName());
    }
}
