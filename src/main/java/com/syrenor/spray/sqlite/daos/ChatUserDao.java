/*
 * Chat membership rows, with a delete that removes a user from a chat by matching both CHAT_ID and
 * USER_ID. Every matching row is deleted, so duplicate memberships are removed together.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.ChatUser;
import com.syrenor.spray.sqlite.models.ChatUserMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

public class ChatUserDao extends Dao<ChatUser> {
    @Inject
    public ChatUserDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new ChatUserMetadata(), db, modelWriter);
    }

    public void deleteByChatAndUser(Chat chat, User user) {
        db.delete(metadata.table(), "CHAT_ID = ? AND USER_ID = ?", String.valueOf(chat.getId()), String.valueOf(user.getId()));
    }
}
