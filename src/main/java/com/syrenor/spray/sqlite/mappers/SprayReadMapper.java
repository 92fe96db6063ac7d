/*
 * Reads a Spray's own columns from a cursor row into the model through the readRoom hook, using
 * the same column names SprayWriteMapper writes.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayMetadata;

public class SprayReadMapper extends RoomReadMapper<Spray> {
    public SprayReadMapper(String prefix) {
        super(prefix, new SprayMetadata());
    }

    @Override
    public void readRoom(Spray spray, Cursor cursor) {
        // RANGE feeds setRangeNew, the counterpart of getRangeNew on the write side.
        spray.setRangeNew(readInt(cursor, "RANGE"));
        spray.setRangeMax(readBoolean(cursor, "IS_RANGE_MAX"));
        spray.setIsHiddenInProfile(readBoolean(cursor, "IS_HIDDEN_IN_PROFILE"));
        spray.setTweetId(readString(cursor, "TWEET_ID"));
        spray.setAppLink(readString(cursor, "APP_LINK"));
        spray.setNumberOfPeopleJoined(readInt(cursor, "NUMBER_OF_PEOPLE_JOINED"));
        spray.setReceivedAt(readDate(cursor, "RECEIVED_AT"));
    }
}
