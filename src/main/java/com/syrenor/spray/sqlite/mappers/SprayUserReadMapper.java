/*
 * Binds SprayUser reads to SprayUserMetadata under the given prefix; the read override sets no
 * fields, leaving the model exactly as passed in.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.SprayUser;
import com.syrenor.spray.sqlite.models.SprayUserMetadata;

public class SprayUserReadMapper extends ReadMapper<SprayUser> {
    public SprayUserReadMapper(String prefix) {
        super(prefix, new SprayUserMetadata());
    }

    @Override
    protected void read(SprayUser sprayUser, Cursor cursor) {

    }
}
