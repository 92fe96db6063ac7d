/*
 * Reads BlockedUser rows; read adds no columns, so ReadMapper.call fills only the id and the
 * relations defined in the metadata.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.BlockedUser;
import com.syrenor.spray.sqlite.models.BlockedUserMetadata;

public class BlockedUserReadMapper extends ReadMapper<BlockedUser> {
    public BlockedUserReadMapper(String prefix) {
        super(prefix, new BlockedUserMetadata());
    }


    @Override
    public void read(BlockedUser model, Cursor cursor) {

    }
}
