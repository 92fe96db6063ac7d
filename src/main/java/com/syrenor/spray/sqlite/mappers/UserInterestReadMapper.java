/*
 * Binds UserInterest reads to UserInterestMetadata under the given prefix; the read override sets
 * no fields, so the model leaves this step unchanged.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.UserInterest;
import com.syrenor.spray.sqlite.models.UserInterestMetadata;

public class UserInterestReadMapper extends ReadMapper<UserInterest> {

    public UserInterestReadMapper(String prefix)
    {
        super(prefix, new UserInterestMetadata());
    }

    @Override
    protected void read(UserInterest userInterest, Cursor cursor)
    {
    }
}
