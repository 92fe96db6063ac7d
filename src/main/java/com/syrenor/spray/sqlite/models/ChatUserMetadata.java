/*
 * Maps the chat_users join table, where each row pairs a CHAT_ID with a USER_ID. The constructor
 * registers both sides as belongsTo links. The many-to-many overrides name the two key columns and
 * return getters for the matching sides, with the chat side first and the user side second.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.ChatUserReadMapper;
import com.syrenor.spray.sqlite.mappers.ChatUserWriteMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class ChatUserMetadata extends ManyToManyModelMetadata<ChatUser> {

    public ChatUserMetadata() {
        defineRelationships(relationships -> {
            relationships.belongsTo("user",
                    "USER_ID",
                    new UserMetadata(),
                    chatUser -> ((ChatUser) chatUser).getUser(),
                    (source, value) -> ((ChatUser) source).setUser((User) value));
            // ChatUser declares no accessors of its own, so getRoom and setRoom come from
            // RoomUser, with Chat as the room type.
            relationships.belongsTo("chat",
                    "CHAT_ID",
                    new ChatMetadata(),
                    chatUser -> ((ChatUser) chatUser).getRoom(),
                    (source, value) -> ((ChatUser) source).setRoom((Chat) value));
        });
    }


    /**
     * The first column and the first getter both refer to the chat (CHAT_ID and getRoom), and the
     * second pair both refer to the user. Each column must stay matched with its getter.
     */
    @Override
    public String getFirstManyToManyColumn() {
        return "CHAT_ID";
    }

    @Override
    public String getSecondManyToManyColumn() {
        return "USER_ID";
    }

    @Override
    public Relationships.Getter<Model, ChatUser> getFirstManyToManyGetter() {
        return (chatUser) -> ((ChatUser)chatUser).getRoom();
    }

    @Override
    public Relationships.Getter<Model, ChatUser> getSecondManyToManyGetter() {
        return (chatUser) -> ((ChatUser)chatUser).getUser();
    }

    @Override
    public String table() {
        return "chat_users";
    }

    @Override
    public String[] columns() {
        return ChatUser.ALL_COLUMNS;
    }

    @Override
    public ReadMapper<ChatUser> readMapper(String fromAlias) {
        return new ChatUserReadMapper(fromAlias);
    }

    @Override
    public WriteMapper<ChatUser> writeMapper() {
        return new ChatUserWriteMapper();
    }

    @Override
    public ChatUser create() {
        return new ChatUser();
    }


}
