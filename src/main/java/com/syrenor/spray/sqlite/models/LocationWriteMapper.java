/*
 * Copies a Location's city, street, coordinates and send date into ContentValues for writing the
 * row.
 */
package com.syrenor.spray.sqlite.models;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.mappers.SyncedWriteMapper;

public class LocationWriteMapper extends SyncedWriteMapper<Location> {
@Override
public void writeSyncedModel(Location model, ContentValues values) {
    values.put("CITY", model.getCity());
    values.put("STREET", model.getStreet());
    // Coordinates and send date are put only when present, so a null location or date leaves those
    // keys out. The date is stored as epoch milliseconds.
    if ( model.getLocation() != null ) {
        values.put("LATITUDE", model.getLocation().getLatitude());
        values.put("LONGITUDE", model.getLocation().getLongitude());
    }
    if ( model.getSendDate() != null ) {
        values.put("SEND_DATE", model.getSendDate().getTime());
    }
}
}
