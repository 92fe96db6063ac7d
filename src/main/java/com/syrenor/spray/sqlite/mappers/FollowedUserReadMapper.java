/*
 * Reads FollowedUser rows; read adds no columns, so ReadMapper.call fills only the id and the
 * relations defined in the metadata.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.FollowedUser;
import com.syrenor.spray.sqlite.models.FollowedUserMetadata;

public class FollowedUserReadMapper extends ReadMapper<FollowedUser> {
    public FollowedUserReadMapper(String prefix) {
        super(prefix, new FollowedUserMetadata());
    }

    @Override
    protected void read(FollowedUser model, Cursor cursor) {

    }
}
