/*
 * Reads a location's street, city, send date and coordinates from its prefixed columns.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.Location;
import com.syrenor.spray.sqlite.models.LocationMetadata;

public class LocationReadMapper extends SyncedReadMapper<Location> {
    public LocationReadMapper(String prefix) {
        super(prefix, new LocationMetadata());
    }

    @Override
    public void readSyncedModel(Location location, Cursor cursor) {
        location.setStreet(readString(cursor, "STREET"));
        location.setCity(readString(cursor, "CITY"));

        // Latitude and longitude are held in locals because setCoordinates takes both at once.
        double latitude = readDouble(cursor, "LATITUDE");
        // SEND_DATE holds epoch milliseconds and is turned into a Date by readDate.
        location.setSendDate(readDate(cursor, "SEND_DATE"));
        double longitude = readDouble(cursor, "LONGITUDE");

        location.setCoordinates(latitude, longitude);
    }
}
