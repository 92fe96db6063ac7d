/*
 * Puts an interest's four string fields under the same column names that InterestReadMapper reads
 * back.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.Interest;

public class InterestWriteMapper extends SyncedWriteMapper<Interest> {
    @Override
    public void writeSyncedModel(Interest interest, ContentValues contentValues) {
        // A null getter still puts the key with a null value, so the column is written as NULL
        // rather than left out.
        contentValues.put("CATEGORY", interest.getCategory());
        contentValues.put("FACEBOOK_PAGE_ID", interest.getFacebookPageId());
        contentValues.put("NAME", interest.getName());
        contentValues.put("TYPE", interest.getType());
    }
}
