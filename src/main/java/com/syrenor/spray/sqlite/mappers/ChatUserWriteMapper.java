/*
 * Write mapper for ChatUser that adds no columns to the ContentValues.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.ChatUser;

public class ChatUserWriteMapper extends WriteMapper<ChatUser> {
    @Override
    protected void write(ChatUser model, ContentValues contentValues) {

    }
}
