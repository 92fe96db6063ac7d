/*
 * Write mapper for FollowedUser that puts no columns of its own into the ContentValues.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.FollowedUser;

public class FollowedUserWriteMapper extends WriteMapper<FollowedUser> {
    @Override
    protected void write(FollowedUser model, ContentValues contentValues) {

    }
}
