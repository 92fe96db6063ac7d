/*
 * Declares room operations for sprays and chats, every one returning an RxJava observable: paged
 * reads taking an offset and limit, incremental reads taking a date, creation of chats and sprays
 * from lists of users, and changes to a room's people; Void observables report only completion or
 * failure.
 */
package com.syrenor.spray.api;

import com.syrenor.spray.api.parse.ParseRoom;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;

import java.util.Date;
import java.util.List;

import rx.Observable;

public interface RoomApi {

    /**
     * Emits the Parse object itself rather than a Room model.
     */
    Observable<ParseRoom> loadParseRoom(String id);

    Observable<Room> update(Room room);

    Observable<Void> addPeopleInRangeAutoDeleted(Room room, User user);

    Observable<Void> addPeopleInRangeDeleted(Room room, User user);

    /**
     * Callers page with offset and limit; ParseConstants.PARSE_QUERY_LIMIT is the default page
     * size for these room list queries.
     */
    Observable<List<Spray>> spraysForUser(User user, int offset, int limit);

    Observable<List<Chat>> chatsForUser(User user, int offset, int limit);

    Observable<List<Spray>> updatedSpraysForUser(User user, Date newerThan);

    Observable<List<Chat>> updatedChatsForUser(User user, Date newerThan);

    Observable<List<Spray>> syreNorRoomsOfUser(User user, int offset, int limit);

    Observable<Chat> createChatForUsers(List<User> selectedUsers, User user, String chatName);

    Observable<Chat> findOrCreateChat(List<User> users, User sender, String chatName);

    Observable<Spray> createSpray(List<User> usersInRange, Spray spray, Message message);

    Observable<Chat> updateChatProperties(Chat chat, String chatName, List<User> users);

    Observable<Void> removeUserFromPeopleInRange(Room room, User user, List<User> peopleInRange);

    Observable<Void> markSprayAsHidden(Spray spray);
}
