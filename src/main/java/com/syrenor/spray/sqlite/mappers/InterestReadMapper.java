/*
 * Reads an interest's category, name, Facebook page id and type from the columns that
 * InterestWriteMapper writes.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.InterestMetadata;

public class InterestReadMapper extends SyncedReadMapper<Interest> {
    public InterestReadMapper(String prefix) {
        super(prefix, new InterestMetadata());
    }

    @Override
    public void readSyncedModel(Interest model, Cursor cursor) {
        // Each value comes from the column aliased with this mapper's prefix, so the same mapper
        // can read an interest that was joined under another prefix.
        model.setCategory(readString(cursor, "CATEGORY"));
        model.setName(readString(cursor, "NAME"));
        model.setFacebookPageId(readString(cursor, "FACEBOOK_PAGE_ID"));
        model.setType(readString(cursor, "TYPE"));
    }
}
