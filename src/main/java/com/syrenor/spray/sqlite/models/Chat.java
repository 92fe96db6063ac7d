/*
 * Models a chat row as a Room subtype that adds a chat name, stored in the CHAT_NAME column
 * appended to Room's columns, plus two has-many collections, one for chat users and one for users.
 * The name accessors call failIfStub first, while the collection accessors do not. getMetadata
 * builds a new ChatMetadata on every call.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.util.Utils;

public class Chat extends Room<Chat> {
    public static final String[] ALL_COLUMNS = Utils.concat(Room.ALL_COLUMNS, new String[]{"CHAT_NAME"});

    private String chatName;
    private HasMany chatUsers;
    private HasMany<User> users;

    public HasMany<User> getUsers() {
        return users;
    }

    public void setUsers(HasMany<User> users) {
        this.users = users;
    }

    public String getChatName() {
        failIfStub();
        return chatName;
    }

    public void setChatName(String chatName) {
        failIfStub();
        this.chatName = chatName;
    }

    public HasMany getChatUsers() {
        return chatUsers;
    }

    public void setChatUsers(HasMany chatUsers) {
        this.chatUsers = chatUsers;
    }

    @Override
    public ModelMetadata<Chat> getMetadata() {
        return new ChatMetadata();
    }
}
