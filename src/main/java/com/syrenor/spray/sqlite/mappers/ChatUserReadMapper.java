/*
 * Reads ChatUser rows; read adds no columns, so only the id and the defined relations come from
 * ReadMapper.call.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.ChatUser;
import com.syrenor.spray.sqlite.models.ChatUserMetadata;

public class ChatUserReadMapper extends ReadMapper<ChatUser> {
    public ChatUserReadMapper(String prefix) {
        super(prefix, new ChatUserMetadata());
    }

    @Override
    protected void read(ChatUser model, Cursor cursor) {

    }
}
