package com.syrenor.spray.api.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A place a user was at. The server copies the newest one of each user into the user's
 * "lastLocation" and "lastLocationCoords".
 */
@ParseClassName("Location")
public class ParseLocation extends ParseObject {

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public void setUser(UserParse user) {
        put("user", user);
    }

    public String getCity() {
        return getString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getStreet() {
        return getString("street");
    }

    public void setStreet(String street) {
        put("street", street);
    }

    public ParseGeoPoint getCoords() {
        return getParseGeoPoint("coords");
    }

    public void setCoords(android.location.Location location) {
        put("coords", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
    }

    /**
     * In whole metres.
     */
    public int getAccuracy() {
        return getInt("accuracy");
    }

    public void setAccuracy(int accuracy) {
        put("accuracy", accuracy);
    }
}
