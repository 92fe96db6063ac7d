/*
 * Converts between the Location model and ParseLocation. Reading copies timestamps, the owning
 * user, address fields and the geo point, and rebuilds an android.location.Location from the
 * coordinates and the stored accuracy. Writing does the reverse for fully downloaded models, while
 * toPartiallyDownloaded keeps only the server id.
 */
package com.syrenor.spray.api.parse.transformers;

import android.location.LocationManager;

import com.syrenor.spray.api.parse.ParseLocation;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.models.Location;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class LocationTransformer extends Transformer<Location, ParseLocation> {

    @Override
    public Location toLoadedModel(ParseLocation parseObject) {
        Location room = new Location();
        handleSyncedModelFields(parseObject, room);
        room.setCreatedAt(parseObject.getCreatedAt());
        room.setUpdatedAt(parseObject.getUpdatedAt());
        if (parseObject.getUser() != null) {
            // The cast requires the stored user pointer to be a UserParse.
            room.setUser(new UserTransformer().toModel((UserParse)parseObject.getUser()));
        }
        room.setCity(parseObject.getCity());
        room.setStreet(parseObject.getStreet());
        ParseGeoPoint parseGeoPoint = parseObject.getCoords();
        if(parseGeoPoint != null) {
            // The provider label is fixed to GPS. Only longitude, latitude and accuracy come from
            // the server, so the other fields of the Android location keep their defaults.
            android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
            l.setLongitude(parseGeoPoint.getLongitude());
            l.setLatitude(parseGeoPoint.getLatitude());
            l.setAccuracy((float) parseObject.getAccuracy());
            room.setLocation(l);
        }
        return room;
    }

    @Override
    public  Location toPartiallyDownloaded(ParseLocation parseObject) {
        Location location = new Location();
        location.setServerId(parseObject.getObjectId());
        return location;
    }

    public ParseLocation createFrom(Location location) {
        // This starts from a new object and sets the id afterwards; with no server id the object
        // has no objectId, and Parse treats it as new when it is saved.
        ParseLocation parseLocation = (ParseLocation) ParseObject.create("Location");

        if(location.getServerId() != null){
            parseLocation.setObjectId(location.getServerId());
        }
        if(!location.isPartiallyDownloaded()){
            if(location.getCity() != null){
                parseLocation.setCity(location.getCity());
            }

            if(location.getStreet() != null){
                parseLocation.setStreet(location.getStreet());
            }

            if(location.getUser() != null){

                parseLocation.setUser(new UserTransformer().createFrom(location.getUser()));
            }
            if(location.getLocation()!=null){
                // Accuracy is stored as an int, so the cast truncates: 12.7 metres is saved as 12
                // and read back as 12.0.
                parseLocation.setAccuracy((int)location.getLocation().getAccuracy());
                parseLocation.setCoords(location.getLocation());
            }
        }
        return parseLocation;
    }

}
