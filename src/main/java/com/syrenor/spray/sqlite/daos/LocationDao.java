/*
 * Gives Location models the generic Dao queries and saves, with LocationMetadata supplying the
 * table and mapping and nothing added on top.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.models.Location;
import com.syrenor.spray.sqlite.models.LocationMetadata;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

public class LocationDao extends Dao<Location> {
    @Inject
    public LocationDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new LocationMetadata(), db, modelWriter);
    }
}
