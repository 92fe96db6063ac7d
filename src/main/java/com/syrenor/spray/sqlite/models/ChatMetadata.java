/*
 * Describes how Chat rows map to the "chats" table: the constructor registers links to other
 * models, and the overrides supply the table name, the column list, the read and write mappers and
 * a new empty Chat. Relationship getters and setters receive the base model type, so each lambda
 * casts to Chat before it calls an accessor.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.mappers.ChatReadMapper;
import com.syrenor.spray.sqlite.mappers.ChatWriteMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class ChatMetadata extends ModelMetadata<Chat> {

    public ChatMetadata() {
        // Each belongsTo link is keyed by a column on this table, such as CREATOR_ID. Both creator
        // and sender point at UserMetadata, so they resolve to the same kind of row through
        // different columns.
        defineRelationships(relationships -> {
            relationships.belongsTo("creator",
                    "CREATOR_ID",
                    new UserMetadata(),
                    chat -> ((Chat) chat).getCreator(),
                    (source, value) -> ((Chat) source).setCreator((User) value));
            relationships.belongsTo("last_message",
                    "LAST_MESSAGE_ID",
                    new MessageMetadata(),
                    chat -> ((Chat) chat).getLastMessage(),
                    (source, value) -> ((Chat) source).setLastMessage((Message) value));
            relationships.belongsTo("sender",
                    "SENDER_ID",
                    new UserMetadata(),
                    chat -> ((Chat) chat).getSender(),
                    (source, value) -> ((Chat) source).setSender((User) value));
            // hasMany matches CHAT_ID on chat_users rows. hasManyThrough runs from CHAT_ID to
            // USER_ID across those rows to reach users, and it is given a setter but no getter.
            relationships.hasMany("CHAT_ID",
                    new ChatUserMetadata(),
                    chat -> ((Chat) chat).getChatUsers(),
                    (source, value) -> ((Chat) source).setChatUsers((HasMany) value));
            relationships.hasManyThrough(
                    "CHAT_ID",
                    "USER_ID",
                    new ChatUserMetadata(),
                    new UserMetadata(),
                    (source, value) -> ((Chat) source).setUsers((HasMany) value));
        });
    }

    @Override
    public String table() {
        return "chats";
    }

    @Override
    public String[] columns() {
        return Chat.ALL_COLUMNS;
    }

    @Override
    public WriteMapper<Chat> writeMapper() {
        return new ChatWriteMapper();
    }

    @Override
    public Chat create() {
        return new Chat();
    }

    @Override
    public ReadMapper<Chat> readMapper(String fromAlias) {
        return new ChatReadMapper(fromAlias);
    }
}
