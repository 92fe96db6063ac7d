/*
 * Converts between Parse "Room" objects and local Room models, for whatever concrete room type a
 * subclass builds in create(). toLoadedModel fills a new model from a fetched object and converts
 * the nested users and last message through UserTransformer and MessageTransformer. createFrom
 * goes the other way: it starts from a reference that holds only the server id and adds fields
 * only when the model is not partially downloaded.
 */
package com.syrenor.spray.api.parse.transformers;

import com.syrenor.spray.api.parse.ParseRoom;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.parse.ParseObject;

public abstract class RoomTransformer<T extends Room> extends Transformer<T, ParseRoom> {

    @Override
    public T toLoadedModel(ParseRoom parseRoom) {
        final UserTransformer userTransformer = new UserTransformer();
        final T room = create();

        handleSyncedModelFields(parseRoom, room);

        if (parseRoom.getLastMessage() != null) {
            // The message transformer is told whether this room is a Spray, the same flag
            // createFrom passes, so both directions treat messages alike.
            room.setLastMessage(new MessageTransformer(room instanceof Spray).toModel(parseRoom.getLastMessage()));
        }
        room.setSendDate(parseRoom.getSendDate());

        if (parseRoom.getSender() != null) {
            room.setSender(userTransformer.toModel(parseRoom.getSender()));
        }
        if (parseRoom.getCreator() != null) {
            room.setCreator(userTransformer.toModel(parseRoom.getCreator()));
        }
        // A count of zero or less is not copied, so the model keeps the value create() gave it.
        if (parseRoom.getNumberOfPeopleInRange() > 0) {
            room.setNumberOfPeopleInRange(parseRoom.getNumberOfPeopleInRange());
        }

        return room;
    }


    @Override
    public T toPartiallyDownloaded(ParseRoom parseObject) {
        final T room = create();
        room.setServerId(parseObject.getObjectId());
        return room;
    }

    public ParseRoom createFrom(T room) {
        // createWithoutData gives a Parse object keyed only by the server id; the fields below are
        // layered onto it.
        final ParseRoom parseRoom = (ParseRoom) ParseObject.createWithoutData("Room", room.getServerId());

        // A partially downloaded room holds just its server id, so for it only the bare reference
        // is returned.
        if (!room.isPartiallyDownloaded()) {
            final UserTransformer userTransformer = new UserTransformer();
            if (room.getLastMessage() != null) {
                parseRoom.setLastMessage(new MessageTransformer(room instanceof Spray).createFrom(room.getLastMessage()));
            }
            if (room.getSender() != null) {
                parseRoom.setSender(userTransformer.createFrom(room.getSender()));
            }
            if (room.getCreator() != null) {
                parseRoom.setCreator(userTransformer.createFrom(room.getCreator()));
            }
            if (room.getSendDate() != null) {
                parseRoom.setSendDate(room.getSendDate());
            }
            if (room.getNumberOfPeopleInRange() > 0) {
                parseRoom.setNumberOfPeopleInRange(room.getNumberOfPeopleInRange());
            }
        }
        return parseRoom;
    }

    /**
     * toLoadedModel and toPartiallyDownloaded write into the returned object, so each call must
     * give a new instance.
     */
    abstract public T create();

}
