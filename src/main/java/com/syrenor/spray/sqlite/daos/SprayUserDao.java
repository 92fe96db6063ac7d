/*
 * Gives SprayUser rows the base Dao operations bound to SprayUserMetadata, with no queries of its
 * own.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.models.SprayUser;
import com.syrenor.spray.sqlite.models.SprayUserMetadata;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

public class SprayUserDao extends Dao<SprayUser> {

    @Inject
    public SprayUserDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new SprayUserMetadata(), db, modelWriter);
    }
}
