/*
 * Writes a Spray's own columns into ContentValues through the writeRoom hook, pairing with the
 * column names SprayReadMapper reads.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.Spray;

public class SprayWriteMapper extends RoomWriteMapper<Spray> {
    @Override
    public void writeRoom(Spray spray, ContentValues result) {
        result.put("RANGE", spray.getRangeNew());
        result.put("IS_RANGE_MAX", spray.isRangeMax());
        result.put("IS_HIDDEN_IN_PROFILE", spray.isHiddenInProfile());
        result.put("TWEET_ID", spray.getTweetId());
        result.put("APP_LINK", spray.getAppLink());
        result.put("NUMBER_OF_PEOPLE_JOINED", spray.getNumberOfPeopleJoined());
        // A null receivedAt leaves RECEIVED_AT out of the values rather than storing null;
        // otherwise the date goes in as epoch milliseconds from getTime.
        if (spray.getReceivedAt() != null) {
            result.put("RECEIVED_AT", spray.getReceivedAt().getTime());
        }
    }
}
