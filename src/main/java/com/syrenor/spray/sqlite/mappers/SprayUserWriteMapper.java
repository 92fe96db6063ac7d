/*
 * Write hook for SprayUser that adds no columns, so toContentValues yields only the ID and
 * relationship keys.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.SprayUser;

public class SprayUserWriteMapper extends WriteMapper<SprayUser> {
    @Override
    protected void write(SprayUser sprayUser, ContentValues result) {

    }
}
