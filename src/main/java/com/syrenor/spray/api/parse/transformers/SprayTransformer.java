/*
 * Adds the Spray-only fields to the shared room conversion in both directions: spray message,
 * range flags, profile visibility, tweet id, app link, a second last message, joined count,
 * location and the people in range. Each method runs the RoomTransformer step first and then sets
 * its own fields on the same object. create() supplies the Spray that the base class fills.
 */
package com.syrenor.spray.api.parse.transformers;

import com.annimon.stream.Stream;
import com.syrenor.spray.api.parse.ParseRoom;
import com.syrenor.spray.sqlite.HasManyList;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayUser;

public class SprayTransformer extends RoomTransformer<Spray> {
    
    @Override
    public Spray toLoadedModel(ParseRoom parseRoom) {
        // Built with true, the same flag the base class passes for a Spray room.
        final MessageTransformer messageTransformer = new MessageTransformer(true);
        final Spray spray = super.toLoadedModel(parseRoom);

        if (parseRoom.syreNorMessage() != null) {
            spray.setSprayMessage(messageTransformer.toModel(parseRoom.syreNorMessage()));
        }
        // These five are copied with no null checks, unlike createFrom, which guards the tweet id
        // and app link.
        spray.setRangeNew(parseRoom.getNewRange());
        spray.setRangeMax(parseRoom.isRangeMax());
        spray.setIsHiddenInProfile(parseRoom.isHiddenInProfile());
        spray.setTweetId(parseRoom.getTweetId());
        spray.setAppLink(parseRoom.getAppLink());

        if (parseRoom.getLastMessage2() != null) {
            spray.setLastMessage2(messageTransformer.toModel(parseRoom.getLastMessage2()));
        }

        spray.setNumberOfPeopleJoined(parseRoom.getNumberOfPeopleJoined());

        if (parseRoom.getLocation() != null) {
            spray.setLocation(new LocationTransformer().toModel(parseRoom.getLocation()));
        }

        // Each distinct person in range becomes a User through toModel, which gives only an id if
        // that user was not fetched. Each User is then wrapped in a SprayUser that points back to
        // this spray. For example, three entries with one repeated give two SprayUsers. distinct()
        // depends on the elements' equals.
        final HasManyList<SprayUser> sprayUsers = Stream.of(parseRoom.getPeopleInRange())
                .distinct()
                .map(new UserTransformer()::toModel)
                .map(user -> {
                    final SprayUser sprayUser = new SprayUser();
                    sprayUser.setUser(user);
                    sprayUser.setRoom(spray);
                    return sprayUser;
                })
                .collect(HasManyList.collector());
        spray.setSprayUsers(sprayUsers);
        return spray;
    }


    @Override
    public Spray toPartiallyDownloaded(ParseRoom parseObject) {
        // Only delegates; toModel then marks the id-only result as partially downloaded.
        return super.toPartiallyDownloaded(parseObject);
    }

    @Override
    public ParseRoom createFrom(Spray spray) {
        final MessageTransformer messageTransformer = new MessageTransformer(true);
        final ParseRoom parseRoom = super.createFrom(spray);

        // The base step already skipped its fields for a partial spray; this guard does the same
        // for the Spray fields, so a partial spray stays a bare reference.
        if (!spray.isPartiallyDownloaded()) {
            if (spray.syreNorMessage() != null) {
                parseRoom.setSprayMessage(messageTransformer.createFrom(spray.syreNorMessage()));
            }
            parseRoom.setRangeNew(spray.getRangeNew());
            parseRoom.setRangeMax(spray.isRangeMax());
            parseRoom.setHiddenInProfile(spray.isHiddenInProfile());
            if (spray.getTweetId() != null) {
                parseRoom.setTweetId(spray.getTweetId());
            }
            if (spray.getAppLink() != null) {
                parseRoom.setAppLink(spray.getAppLink());
            }
            if (spray.getLastMessage2() != null) {
                parseRoom.setLastMessage2(messageTransformer.createFrom(spray.getLastMessage2()));
            }
            // The room type is set only here, and only for fully loaded sprays; the base
            // createFrom never sets it.
            parseRoom.setRoomType(ParseRoom.RoomType.SPRAY);
            // Copied even when zero, unlike the people-in-range count in the base class.
            parseRoom.setNumberOfPeopleJoined(spray.getNumberOfPeopleJoined());
            if (spray.getLocation() != null) {
                parseRoom.setLocation(new LocationTransformer().createFrom(spray.getLocation()));
            }
        }
        return parseRoom;
    }

    @Override
    public Spray create() {
        return new Spray();
    }
}
