/*
 * Implements the room API on the Parse backend, converting between local Room, Spray and Chat
 * models and server "Room" objects through the transformer classes. Calls follow one of two
 * patterns: blocking find, save or fetch calls wrapped in Async.start on the io scheduler, or
 * background Parse calls whose callbacks push the result into a PublishSubject or ReplaySubject
 * that is returned to the caller. List queries are built in two steps: getDefaultParseQuery picks
 * the room types and drops blocked senders, then applyDefaultConditions adds the per-user
 * visibility filters, includes, ordering and a default limit. Writes that need server-filled
 * fields save first and then reload the room by id through loadChat or loadSpray.
 */
package com.syrenor.spray.api.parse;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.parse.transformers.ChatTransformer;
import com.syrenor.spray.api.parse.transformers.MessageTransformer;
import com.syrenor.spray.api.parse.transformers.SprayTransformer;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.util.async.Async;

/**
 * Package-private, so code outside this package reaches it only through the RoomApi interface. The
 * class has no fields; each call builds its own queries, transformers and subjects, so calls share
 * no state.
 */
class ParseRoomApi implements RoomApi {

    @Override
    public Observable<ParseRoom> loadParseRoom(String id) {
        // Fetches one room by server id. The include calls make the sender, creator, messages and
        // location arrive in the same response rather than as empty pointers.
        ParseQuery<ParseRoom> query = ParseQuery.getQuery("Room");
        query.whereEqualTo("objectId", id);
        query.include("sender");
        query.include("creator");
        query.include("message");
        query.include("lastMessage2");
        query.include("sprayMessage");
        query.include("location");

        // A ReplaySubject keeps the emitted room, so a subscriber that attaches after the
        // background query has finished still receives it.
        final ReplaySubject<ParseRoom> subject = ReplaySubject.create();
        query.getFirstInBackground(new GetCallback<ParseRoom>() {
            @Override
            public void done(ParseRoom object, ParseException e) {
                // Emits when a room is found. On an error or no match the subject errors.
                if (e == null && object != null) {
                    subject.onNext(object);
                } else {
                    subject.onError(e != null ? e
                            : new ParseException(ParseException.OBJECT_NOT_FOUND, "Room not found"));
                }
            }
        });
        return subject;
    }

    @Override
    public Observable<Room> update(final Room room) {
        // The body runs on the io scheduler, so the blocking save and fetch below never run on the
        // caller's thread.
        return Async.start(new Func0<Room>() {
            @Override
            public Room call() {
                final ParseRoom parseRoom;
                // The room must be a Spray or a Chat; any other Room subtype fails the cast in the
                // else branch.
                if(room instanceof Spray){
                    parseRoom = new SprayTransformer().createFrom((Spray) room);
                } else {
                    parseRoom = new ChatTransformer().createFrom((Chat)room);
                }

                Room actualRoom = null;
                try{
                    // Saving and then fetching returns the server's copy, including fields the
                    // server assigns, before it is converted back. The same instanceof test picks
                    // the transformer, so a Spray comes back as a Spray.
                    parseRoom.save();
                    ParseRoom receivedRoom = (ParseRoom) parseRoom.fetch();

                    if(room instanceof Spray){
                        actualRoom = new SprayTransformer().toModel(receivedRoom);
                    } else {
                        actualRoom = new ChatTransformer().toModel(receivedRoom);
                    }

                } catch (ParseException e){
                    // On a failed save or fetch the exception is only printed, actualRoom stays
                    // null and the Observable emits null rather than an error.
                    e.printStackTrace();
                }
                return actualRoom;
            }
        }, Schedulers.io());
    }

    @Override
    public Observable<Void> addPeopleInRangeAutoDeleted(Room room, User user) {
        // This relation name uses a lowercase d, the same spelling applyDefaultConditions filters
        // on first.
        return addUserToRelation(room, user, "peopleInRangeAutodeleted");
    }

    @Override
    public Observable<Void> addPeopleInRangeDeleted(Room room, User user) {
        return addUserToRelation(room, user, "peopleInRangeDeleted");
    }

    @Override
    public Observable<List<Spray>> spraysForUser(final User user, final int offset, final int limit) {
        // Pages through the spray rooms visible to the user and converts them with roomsToSprays.
        // chatsForUser below does the same for private and group rooms.
        return roomsForUser(user, offset, limit, true).map(roomsToSprays());
    }

    @Override
    public Observable<List<Chat>> chatsForUser(final User user, final int offset, final int limit){
        return roomsForUser(user, offset, limit, false).map(roomsToChats());
    }

    private Observable<List<ParseRoom>> roomsForUser(final User user, final int offset, final int limit,
                                                     final boolean onlySprays) {
        return Async.start(new Func0<List<ParseRoom>>() {
            @Override
            public List<ParseRoom> call() {
                // applyDefaultConditions runs before setSkip and setLimit, so offset and limit
                // replace its default limit. For example, offset 20 and limit 10 return rooms 21
                // to 30 in descending sendDate order.
                UserParse userParse = new UserTransformer().createFrom(user);
                ParseQuery<ParseRoom> query = getDefaultParseQuery(userParse, onlySprays);
                applyDefaultConditions(query, userParse);
                query.setSkip(offset);
                query.setLimit(limit);
                List<ParseRoom> sprayList;
                try {
                    sprayList = query.find();
                } catch (ParseException e) {
                    // A failed query is logged and becomes an empty list, so subscribers see no
                    // error and cannot tell a failure from an empty page.
                    Log.e("SPRAY", "Exception thrown while downloading rooms", e);
                    sprayList = Collections.emptyList();
                }
                return sprayList;
            }
        }, Schedulers.io());
    }

    @Override
    public Observable<List<Spray>> updatedSpraysForUser(final User user, final Date newerThan){
        return Async.start(new Func0<List<Spray>>() {
            @Override
            public List<Spray> call() {
                UserParse userParse = new UserTransformer().createFrom(user);
                ParseQuery<ParseRoom> query = getDefaultParseQuery(userParse, true);
                applyDefaultConditions(query, userParse);
                // Only rooms whose updatedAt is strictly after newerThan match. setLimit(1000)
                // comes after applyDefaultConditions, so it overrides the default limit.
                query.whereGreaterThan("updatedAt", newerThan);
                query.setLimit(1000);
                List<ParseRoom> sprayList;
                try {
                    sprayList = query.find();
                } catch (ParseException e) {
                    Log.e("SPRAY", "Unexpected exception while downloading updated sprays", e);
                    // As in roomsForUser, an error yields an empty list instead of an Observable
                    // error.
                    return Collections.emptyList();
                }
                return Stream.of(sprayList).map(new SprayTransformer()::toModel).collect(Collectors.toList());
            }
        }, Schedulers.io());
    }

    @Override
    public Observable<List<Chat>> updatedChatsForUser(final User user, final Date newerThan){
        return Async.start(new Func0<List<Chat>>() {
            @Override
            public List<Chat> call() {
                UserParse userParse = new UserTransformer().createFrom(user);
                // Chats are the private and group rooms. No setLimit follows
                // applyDefaultConditions here, so ParseConstants.PARSE_QUERY_LIMIT caps how many
                // updated chats come back.
                ParseQuery<ParseRoom> query = getDefaultParseQuery(userParse, false);
                applyDefaultConditions(query, userParse);
                query.whereGreaterThan("updatedAt", newerThan);
                List<ParseRoom> chatList;
                try {
                    chatList = query.find();
                } catch (ParseException e) {
                    Log.e("SPRAY", "Unexpected exception while downloading updated sprays", e);
                    return Collections.emptyList();
                }
                return Stream.of(chatList).map(new ChatTransformer()::toModel).collect(Collectors.toList());
            }
        }, Schedulers.io());
    }

    @Override
    public Observable<List<Spray>> syreNorRoomsOfUser(User user, int offset, int limit) {
        // Lists the spray rooms this user sent. Unlike the visibility queries, it does not require
        // the user in peopleInRange and does not exclude blocked senders. Rooms flagged
        // isHiddenInProfile true by markSprayAsHidden are excluded, and whereExists skips rooms
        // without a message.
        UserParse userParse = new UserTransformer().createFrom(user);
        ParseQuery<ParseRoom> queryForSprays = ParseQuery.getQuery("Room");
        queryForSprays.whereEqualTo("roomType", 0);
        queryForSprays.whereEqualTo("sender", userParse);
        queryForSprays.whereNotEqualTo("isHiddenInProfile", true);
        queryForSprays.setLimit(limit);
        queryForSprays.setSkip(offset);
        queryForSprays.whereExists("message");
        queryForSprays.include("sender");
        queryForSprays.include("message");
        queryForSprays.include("lastMessage2");
        queryForSprays.include("sprayMessage");
        queryForSprays.include("location");
        // NETWORK_ONLY makes the query ignore any cached result and always ask the server.
        queryForSprays.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        RxFindCallback<ParseRoom> callback = new RxFindCallback<>();
        queryForSprays.findInBackground(callback);
        return callback.getObservable()
                .map(new Func1<List<ParseRoom>, List<Spray>>() {
                    @Override
                    public List<Spray> call(List<ParseRoom> rooms) {
                        return Stream.of(rooms).map(new SprayTransformer()::toModel).collect(Collectors.toList());
                    }
                });
    }


    /**
     * Builds an unfetched pointer from the room's server id, so the room must already exist on the
     * server. Success is signalled by a single null item.
     */
    private Observable<Void> addUserToRelation(Room room, User user, String relationName){
        final PublishSubject<Void> subject = PublishSubject.create();
        ParseUser parseUser = new UserTransformer().createFrom(user);
        ParseRoom parseRoom = (ParseRoom) ParseObject.createWithoutData("Room", room.getServerId());
        ParseRelation<ParseObject> relation = parseRoom.getRelation(relationName);
        relation.add(parseUser);
        // The subject is a PublishSubject, so a subscriber that attaches after this save completes
        // misses the outcome.
        parseRoom.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    subject.onNext(null);
                } else {
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    private void applyDefaultConditions(ParseQuery<ParseRoom> query, UserParse userParse){
        // Each user-list condition below compares against a one-element list holding just this
        // user.
        List<UserParse> currentUserParseList = Collections.singletonList(userParse);

        // A room is shown only when it has a message and lists the user in peopleInRange. It is
        // hidden if it lists the user as having deleted it, auto-deleted it or answered the spray.
        query.whereExists("message");
        query.whereContainsAll("peopleInRange", currentUserParseList);
        query.whereNotContainedIn("peopleInRangeDeleted", currentUserParseList);
        query.whereNotContainedIn("peopleAnsweredSpray", currentUserParseList);
        query.whereNotContainedIn("peopleInRangeAutodeleted", currentUserParseList);
        // Both capitalisations of the auto-deleted key are excluded. addPeopleInRangeAutoDeleted
        // writes to the lowercase one on the line above.
        query.whereNotContainedIn("peopleInRangeAutoDeleted", currentUserParseList);
        query.include("sender");
        query.include("message");
        // The dotted includes also fetch the sender of the message and of lastMessage2, one level
        // deeper than the plain includes.
        query.include("message.sender");
        query.include("lastMessage2");
        query.include("lastMessage2.sender");
        query.include("location");
        query.include("creator");
        query.include("sprayMessage");
        // Any setLimit made after this method returns overwrites this default, which is why
        // callers set their own limit afterwards.
        query.setLimit(ParseConstants.PARSE_QUERY_LIMIT);
        query.orderByDescending("sendDate"); // perform the descending sort before retrieval
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
    }

    private ParseQuery<ParseRoom> getDefaultParseQuery(UserParse userParse, boolean onlySprays){
        // The blocked-user relation query is reused as a sub-query, so the server filters out
        // rooms whose sender is in the user's usersBlocked relation.
        ParseRelation<ParseUser> blockedUsersRelation = userParse.getRelation("usersBlocked");
        ParseQuery<ParseUser> blockedUsersRelationQuery = blockedUsersRelation.getQuery();

        ParseQuery<ParseRoom> queryForSprays = ParseQuery.getQuery("Room");
        // roomType 0 is queried as sprays, 2 as private messages and 1 as group chats. Group chats
        // get no blocked-sender filter.
        queryForSprays.whereEqualTo("roomType", 0);
        queryForSprays.whereDoesNotMatchQuery("sender", blockedUsersRelationQuery);
        ParseQuery<ParseRoom> queryForPrivateMessages = ParseQuery.getQuery("Room");
        queryForPrivateMessages.whereEqualTo("roomType", 2);
        queryForPrivateMessages.whereDoesNotMatchQuery("sender", blockedUsersRelationQuery);
        ParseQuery<ParseRoom> queryForGroupChats = ParseQuery.getQuery("Room");
        queryForGroupChats.whereEqualTo("roomType", 1);
        if(onlySprays) {
            return queryForSprays;
        }

        // The OR query matches a private room from an unblocked sender or any group chat.
        // applyDefaultConditions later adds its conditions on top of this combined query.
        List<ParseQuery<ParseRoom>> queries = new ArrayList<>();
        queries.add(queryForPrivateMessages);
        queries.add(queryForGroupChats);
        return ParseQuery.or(queries);

    }


    /**
     * Looks for an existing non-spray room whose members are exactly the given users:
     * peopleInRange must contain all of them and numberOfPeopleInRange must equal their count. For
     * users A, B and C, a room listing A, B, C with count 3 matches, but one listing A, B, C, D
     * with count 4 does not.
     */
    private Observable<Chat> findRoomOfUsers(List<UserParse> userParses){
        ParseQuery<ParseRoom> query = ParseQuery.getQuery("Room");
        query.whereContainsAll("peopleInRange", userParses);
        query.whereEqualTo("numberOfPeopleInRange", userParses.size());
        query.whereNotEqualTo("roomType", 0);
        query.include("sender");
        query.include("message");
        query.include("lastMessage2");
        query.include("location");
        query.include("creator");

        final ReplaySubject<Chat> subject = ReplaySubject.create();
        query.findInBackground(new FindCallback<ParseRoom>() {
            @Override
            public void done(List<ParseRoom> objects, ParseException e) {
                if(e != null) {
                    subject.onError(e);
                } else if(objects != null && objects.size() > 0) {
                    // Only the first match is used. With no match the subject emits null, which
                    // findOrCreateChat takes as the cue to create a room.
                    Chat chat = new ChatTransformer().toLoadedModel(objects.get(0));
                    subject.onNext(chat);
                } else {
                    subject.onNext(null);
                }
            }
        });
        return subject;
    }

    @Override
    public Observable<Chat> createChatForUsers(final List<User> selectedUsers, User user, final String chatName) {
        final UserParse sender = new UserTransformer().createFrom(user);
        // The local user is appended to the caller's list, so selectedUsers must be mutable and
        // the caller sees the extra entry afterwards.
        selectedUsers.add(user);
        final PublishSubject<Chat> subject = PublishSubject.create();
        final ParseRoom parseRoom = new ParseRoom();
        List<UserParse> selectedUserParses = Stream.of(selectedUsers)
                .map(new Function<User, UserParse>() {
                    @Override
                    public UserParse apply(User user) {
                        return new UserTransformer().createFrom(user);
                    }
                }).collect(Collectors.toList());
        parseRoom.setPeopleInRange(selectedUserParses);
        parseRoom.setNumberOfPeopleInRange(selectedUserParses.size());
        parseRoom.setCreator(sender);
        parseRoom.setSender(sender);
        // The size includes the creator, so two users in total give a private room and three or
        // more a group chat. For example, two selected users plus the creator give 3, a group
        // chat.
        parseRoom.setRoomType(selectedUsers.size() > 2 ? ParseRoom.RoomType.GROUP_CHAT : ParseRoom.RoomType.PRIVATE_ROOM);
        // Without a chat name, the sender's display name is used, for private rooms as well.
        parseRoom.setChatName(chatName == null ? sender.getDisplayName() : chatName);
        parseRoom.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    // Once the save has assigned an objectId, loadChat reads the room back with
                    // its pointers included and emits it on the same subject.
                    loadChat(parseRoom.getObjectId(), subject);
                } else {
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    @Override
    public Observable<Chat> findOrCreateChat(List<User> users, final User sender,
                                             final String chatName) {
        final ReplaySubject<Chat> subject = ReplaySubject.create();
        // Unlike createChatForUsers, the caller's list is left untouched. The sender is added to a
        // new UserParse list, so the member count always includes the sender.
        final List<UserParse> allUserParses = Stream.of(users).map(new Function<User, UserParse>() {
            @Override
            public UserParse apply(User user) {
                return new UserTransformer().createFrom(user);
            }
        }).collect(Collectors.toList());
        allUserParses.add(new UserTransformer().createFrom(sender));
        findRoomOfUsers(allUserParses).subscribe(new OnNextSubscriber<Chat>() {
            @Override
            public void next(Chat roomFound) {
                // No room with exactly these members exists, so a new one is built and saved.
                if (roomFound == null) {
                    UserParse parseSender = new UserTransformer().createFrom(sender);
                    final ParseRoom parseRoom = new ParseRoom();
                    // sendDate is set to the current time, which places the new room by date in
                    // the descending sendDate lists.
                    Date date = new Date();
                    Calendar rightNow = Calendar.getInstance();
                    date.setTime(rightNow.getTimeInMillis());
                    parseRoom.setSender(parseSender);
                    parseRoom.setCreator(parseSender);
                    // Counting the sender, more than two members make a group chat. Only group
                    // chats get a name, taken from chatName or else the sender's display name; a
                    // private room gets none.
                    boolean isGroupChat = allUserParses.size() > 2;
                    parseRoom.setRoomType(isGroupChat ? ParseRoom.RoomType.GROUP_CHAT : ParseRoom.RoomType.PRIVATE_ROOM);
                    if (isGroupChat) {
                        if (chatName != null) {
                            parseRoom.setChatName(chatName);
                        } else if (sender.getDisplayName() != null) {
                            parseRoom.setChatName(sender.getDisplayName());
                        }
                    }
                    parseRoom.setSendDate(date);
                    parseRoom.setPeopleInRange(allUserParses);
                    parseRoom.setNumberOfPeopleInRange(allUserParses.size());
                    parseRoom.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The saved local object is converted directly, without reloading
                                // it from the server.
                                subject.onNext(new ChatTransformer().toLoadedModel(parseRoom));
                            } else {
                                subject.onError(e);
                            }
                        }
                    });
                } else {
                    // An existing room with the same member set is emitted as found instead of
                    // creating another.
                    subject.onNext(roomFound);
                }
            }

            @Override
            public void error(Throwable throwable) {
                // Lookup errors go through OnNextSubscriber's own error handling and are also
                // forwarded to this method's subject.
                super.error(throwable);
                subject.onError(throwable);
            }
        });
        return subject;
    }

    /**
     * Loads a spray by id with the pointers a Spray needs and emits the converted model on the
     * caller's subject. createSpray calls it after both of its saves succeed.
     */
    private void loadSpray(String id, final ReplaySubject<Spray> subject) {
        ParseQuery<ParseRoom> query = ParseQuery.getQuery("Room");
        query.whereEqualTo("objectId", id);
        query.include("sender");
        query.include("creator");
        query.include("message");
        query.include("lastMessage2");
        query.include("sprayMessage");
        query.include("location");
        query.getFirstInBackground(new GetCallback<ParseRoom>() {
            @Override
            public void done(ParseRoom object, ParseException e) {
                if (e == null) {
                    subject.onNext(new SprayTransformer().toModel(object));
                } else {
                    subject.onError(e);
                }
            }
        });
    }


    /**
     * Reloads a chat by id with sender, creator, location and members included, and emits it on
     * the given subject. createChatForUsers and updateChatProperties call it after a save.
     */
    public void loadChat(String id, final PublishSubject<Chat> subject) {
        ParseQuery<ParseRoom> query = ParseQuery.getQuery("Room");
        query.whereEqualTo("objectId", id);
        query.include("sender");
        query.include("creator");
        query.include("location");
        query.include("peopleInRange");
        query.getFirstInBackground(new GetCallback<ParseRoom>() {
            @Override
            public void done(ParseRoom object, ParseException e) {
                if (e == null) {
                    subject.onNext(new ChatTransformer().toModel(object));
                } else {
                    subject.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Spray> createSpray(List<User> usersInRange, Spray spray, final Message message) {
        final ReplaySubject<Spray> subject = ReplaySubject.create();
        // The spray transformer builds the room. Its members and member count are then set from
        // usersInRange.
        final ParseRoom room = new SprayTransformer().createFrom(spray);
        List<UserParse> userParses = Stream.of(usersInRange).map(new Function<User, UserParse>() {
            @Override
            public UserParse apply(User user) {
                return new UserTransformer().createFrom(user);
            }
        }).collect(Collectors.toList());
        room.setPeopleInRange(userParses);
        room.setNumberOfPeopleInRange(usersInRange.size());
        // The message is created only after the room save succeeds, and setRoom points it at the
        // saved room. An error in either save reaches the subject and skips the later steps.
        room.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    ParseMessage parseMessage = new MessageTransformer(true).createFrom(message);
                    parseMessage.setRoom(room);
                    parseMessage.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException error) {
                            if (error == null) {
                                // Reloading by id returns the room with its includes, such as
                                // sprayMessage, rather than the local object.
                                loadSpray(room.getObjectId(), subject);
                            } else {
                                subject.onError(error);
                            }
                        }
                    });
                } else {
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    /**
     * Map step used by spraysForUser to turn server rooms into local Spray models. The method
     * reference creates one transformer per call.
     */
    private Func1<List<ParseRoom>, List<Spray>> roomsToSprays() {
        return new Func1<List<ParseRoom>, List<Spray>>() {
            @Override
            public List<Spray> call(List<ParseRoom> rooms) {
                return Stream.of(rooms).map(new SprayTransformer()::toModel).collect(Collectors.toList());
            }
        };
    }

    /**
     * Chat counterpart of roomsToSprays, used by chatsForUser.
     */
    private Func1<List<ParseRoom>, List<Chat>> roomsToChats() {
        return new Func1<List<ParseRoom>, List<Chat>>() {
            @Override
            public List<Chat> call(List<ParseRoom> rooms) {
                return Stream.of(rooms).map(new ChatTransformer()::toModel).collect(Collectors.toList());
            }
        };
    }
    @Override
    public Observable<Chat> updateChatProperties(Chat chat, final String chatName, final List<User> users) {
        final PublishSubject<Chat> subject = PublishSubject.create();
        // Works on an unfetched pointer built from the chat's server id. A null chatName or a null
        // users list leaves that field unchanged.
        final ParseRoom parseRoom = (ParseRoom) ParseObject.createWithoutData("Room", chat.getServerId());
        if(chatName != null) {
            parseRoom.setChatName(chatName);
        }
        if(users != null){
            parseRoom.setPeopleInRange(Stream.of(users).map(new Function<User, UserParse>() {
                @Override
                public UserParse apply(User user) {
                    return new UserTransformer().createFrom(user);
                }
            }).collect(Collectors.<UserParse>toList()));
            // The count comes from users, keeping numberOfPeopleInRange equal to the new member
            // list that findRoomOfUsers compares against.
            parseRoom.setNumberOfPeopleInRange(users.size());
        }
        parseRoom.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    loadChat(parseRoom.getObjectId(), subject);
                } else {
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    @Override
    public Observable<Void> removeUserFromPeopleInRange(Room room, final User user, List<User> peopleInRange) {
        final PublishSubject<Void> subject = PublishSubject.create();
        // The caller supplies the full current member list. The rebuilt list without the leaving
        // user replaces peopleInRange on the server.
        ParseRoom parseRoom = (ParseRoom) ParseObject.createWithoutData("Room", room.getServerId());
        List<UserParse> parsePeopleInRange = Stream.of(peopleInRange)
                .map(new Function<User, UserParse>() {
                    @Override
                    public UserParse apply(User user) {
                        return new UserTransformer().createFrom(user);
                    }
                })
                .collect(Collectors.<UserParse>toList());
        final UserParse userParse = new UserTransformer().createFrom(user);
        // List.remove deletes the first element equal to userParse by equals. If none is equal,
        // the list and count are saved unchanged.
        parsePeopleInRange.remove(userParse);
        parseRoom.setPeopleInRange(parsePeopleInRange);
        // The count is taken after the removal, so four members minus one gives 3, in step with
        // the check findRoomOfUsers makes.
        parseRoom.setNumberOfPeopleInRange(parsePeopleInRange.size());
        parseRoom.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    subject.onNext(null);
                } else {
                    subject.onError(e);
                }
            }
        });
        return subject;
    }

    @Override
    public Observable<Void> markSprayAsHidden(Spray spray) {
        final PublishSubject<Void> subject = PublishSubject.create();
        ParseRoom parseRoom = (ParseRoom) ParseObject.createWithoutData("Room", spray.getServerId());
        // This is the flag that syreNorRoomsOfUser filters on.
        parseRoom.setHiddenInProfile(true);
        // As in addUserToRelation, success is a single null item on a PublishSubject, so subscribe
        // before the save finishes.
        parseRoom.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    subject.onNext(null);
                } else {
                    subject.onError(e);
                }
            }
        });
        return subject;
    }
}
