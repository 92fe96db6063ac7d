/*
 * Write hook for UserInterest that adds no columns; toContentValues still contributes the ID and
 * relationship keys.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.UserInterest;

public class UserInterestWriteMapper extends WriteMapper<UserInterest> {

    @Override
    protected void write(UserInterest userInterest, ContentValues result)
    {

    }
}
