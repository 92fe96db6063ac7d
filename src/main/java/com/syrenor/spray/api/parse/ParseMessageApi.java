/*
 * Reads and writes chat messages in the Parse "Message" class for the app's MessageApi. Room
 * queries share one setup: filter by room, network only, newest first, with sender and room
 * fetched. Each query runs in the background, and its result is mapped to Message models by a
 * MessageTransformer whose flag is set when the room is a Spray. Saving converts the model, stores
 * it, then fetches it again by objectId and sends that one result, or the error, to the caller
 * through a ReplaySubject.
 */
package com.syrenor.spray.api.parse;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.api.MessageApi;
import com.syrenor.spray.api.parse.transformers.MessageTransformer;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.subjects.ReplaySubject;

class ParseMessageApi implements MessageApi {

    /**
     * The query starts here, when this method is called, not when the caller subscribes; each list
     * that comes back is mapped model by model.
     */
    private Observable<List<Message>> getListObservableFromQuery(ParseQuery<ParseMessage> query, Room room) {
        RxFindCallback<ParseMessage> callback = new RxFindCallback<>();
        query.findInBackground(callback);
        return callback.getObservable().map(messages -> {
            return Stream.of(messages).map(new MessageTransformer(room instanceof Spray)::toModel).collect(Collectors.toList());
        });
    }

    @Override
    public Observable<List<Message>> newMessagesForRoom(Room room, Date newerThan) {
        ParseQuery<ParseMessage> messageQuery = ParseQuery.getQuery("Message");
        applyDefaultConditions(messageQuery, room);
        // The comparison is greater-or-equal, so a message sent exactly at newerThan is returned
        // again; callers should expect that message twice.
        messageQuery.whereGreaterThanOrEqualTo("sendDate", newerThan);

        return getListObservableFromQuery(messageQuery, room);
    }

    @Override
    public Observable<List<Message>> messagesForRoom(Room room, int limit) {
        return getListObservableFromQuery(getQueryForMessages(room, limit), room);
    }

    private ParseQuery<ParseMessage> getQueryForMessages(Room room, int limit) {
        ParseQuery<ParseMessage> messageQuery = ParseQuery.getQuery("Message");
        applyDefaultConditions(messageQuery, room);
        // Combined with the descending sendDate order, the limit keeps the newest messages: a
        // limit of 20 yields the 20 most recent, newest first.
        messageQuery.setLimit(limit);
        return messageQuery;
    }

    private void applyDefaultConditions(ParseQuery<ParseMessage> query, Room room) {
        // A pointer is built from the room's server id without fetching the room, so the room must
        // already have a server id.
        query.whereEqualTo("room", ParseObject.createWithoutData("Room", room.getServerId()));
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.include("sender");
        query.include("room");
        query.orderByDescending("sendDate");
    }

    /**
     * Emits at most one model, or one error, into the given subject and completes it.
     */
    private void loadMessage(String serverId, boolean isSpray, ReplaySubject<Message> observable) {
        ParseQuery<ParseMessage> query = ParseQuery.getQuery("Message");
        query.include("sender");
        query.include("room");
        // The room is stored with its two newest messages, which may be new here.
        query.include("room.message.sender");
        // These include paths match the "message" and "lastMessage2" keys used by ParseRoom.
        query.include("room.lastMessage2.sender");
        query.whereEqualTo("objectId", serverId);
        query.getFirstInBackground((ParseMessage object, ParseException e) -> {
            if (e == null) {
                observable.onNext(new MessageTransformer(isSpray).toModel(object));
                observable.onCompleted();
            } else {
                observable.onError(e);
            }
        });
    }

    @Override
    public Observable<Message> save(Message message, boolean isSpray) {
        MessageTransformer messageTransformer = new MessageTransformer(isSpray);
        ParseMessage parseMessage = messageTransformer.createFrom(message);
        // A ReplaySubject keeps the result, so a caller that subscribes after the save and reload
        // have finished still receives it.
        ReplaySubject<Message> subject = ReplaySubject.create();
        parseMessage.saveInBackground((ParseException e) -> {
            if (e == null) {
                // Fetching again instead of mapping parseMessage loads the related objects named
                // by the include paths.
                loadMessage(parseMessage.getObjectId(), isSpray, subject);
            } else {
                e.printStackTrace();
                subject.onError(e);
            }
        });
        return subject;
    }

    @Override
    public void setMessageAsRead(Message message) {

    }
}
