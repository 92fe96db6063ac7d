/*
 * Write mapper for BlockedUser that puts no columns of its own into the ContentValues.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.BlockedUser;

public class BlockedUserWriteMapper extends WriteMapper<BlockedUser> {
    @Override
    public void write(BlockedUser model, ContentValues contentValues) {

    }
}
