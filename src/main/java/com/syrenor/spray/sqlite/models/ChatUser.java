/*
 * A chat_users row joining a Chat to a user, with that table's CHAT_ID and USER_ID columns after
 * the base model columns.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

public class ChatUser extends RoomUser<Chat, ChatUser> {

    public static final String[] ALL_COLUMNS = Utils.concat(Model.ALL_COLUMNS,
                new String[]{"CHAT_ID", "USER_ID"});

    @Override
    public ManyToManyModelMetadata<ChatUser> getMetadata() {
        return new ChatUserMetadata();
    }
}
