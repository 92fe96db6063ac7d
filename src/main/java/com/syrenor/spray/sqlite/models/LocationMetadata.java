/*
 * Describes how Location rows are stored: the locations table, its columns, its mappers and new
 * instances. The constructor registers a belongs-to link named user on the USER_ID column,
 * resolved with User metadata and filled through getUser and setUser.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.LocationReadMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class LocationMetadata extends ModelMetadata<Location> {
public LocationMetadata() {
    defineRelationships(relationships -> {
            relationships.belongsTo("user","USER_ID", new UserMetadata(),
                model -> model.getUser(),
                (model, o) -> model.setUser(o));
        });
}

public String table() {
    return "locations";
}

public String[] columns() {
    return Location.ALL_COLUMNS;
}

public ReadMapper<Location> readMapper(String table) {
    return new LocationReadMapper(table);
}

public WriteMapper<Location> writeMapper() {
    return new LocationWriteMapper();
}

public Location create() {
    return new Location();
}
}
