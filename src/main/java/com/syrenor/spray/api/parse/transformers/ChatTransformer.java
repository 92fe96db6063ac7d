/*
 * Converts between the Chat model and ParseRoom, adding the chat name and the chat members on top
 * of the room fields that RoomTransformer handles. Members come from the room's people-in-range
 * list, and each one is wrapped in a ChatUser that links back to the chat.
 */
package com.syrenor.spray.api.parse.transformers;

import com.annimon.stream.Stream;
import com.syrenor.spray.api.parse.ParseRoom;
import com.syrenor.spray.sqlite.HasManyList;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.ChatUser;

public class ChatTransformer extends RoomTransformer<Chat> {

    @Override
    public Chat toLoadedModel(ParseRoom parseObject) {
        Chat room = super.toLoadedModel(parseObject);
        room.setChatName(parseObject.getChatName());
        // distinct drops repeats by equals before conversion, so a user listed twice yields one
        // ChatUser; the UserTransformer in the method reference is created once and reused for
        // every element.
        HasManyList<ChatUser> chatUsers = Stream.of(parseObject.getPeopleInRange())
                .distinct()
                .map(new UserTransformer()::toModel)
                .map(u -> {
                    ChatUser chatUser = new ChatUser();
                    chatUser.setUser(u);
                    chatUser.setRoom(room);
                    return chatUser;
                })
                .collect(HasManyList.collector());
        room.setChatUsers(chatUsers);
        return room;
    }

    @Override
    public Chat toPartiallyDownloaded(ParseRoom parseObject) {
        return super.toPartiallyDownloaded(parseObject);
    }

    @Override
    public ParseRoom createFrom(Chat room) {
        ParseRoom parseRoom = super.createFrom(room);
        // A null name is not put, which leaves that field untouched on the ParseRoom built by the
        // base class.
        if(room.getChatName() != null) {
            parseRoom.setChatName(room.getChatName());
        }
        return parseRoom;
    }

    @Override
    public Chat create() {
        return new Chat();
    }
}
