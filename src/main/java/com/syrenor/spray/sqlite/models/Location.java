/*
 * Holds a synced location record: street, city, coordinates, send date and owning user. Each plain
 * getter and setter calls failIfStub before touching its field, so these fields can only be used
 * on a loaded model, not on a stub. The coordinates live in one Android Location object rather
 * than in two doubles.
 */
package com.syrenor.spray.sqlite.models;

import android.location.LocationManager;

import com.syrenor.spray.util.Utils;

import java.util.Date;

public class Location extends SyncedModel<Location> {
/**
 * The synced base columns come first, then the six location columns. LATITUDE and LONGITUDE are
 * both filled from the single location field.
 */
public static final String[] ALL_COLUMNS = Utils.concat(
    SyncedModel.ALL_COLUMNS,
        new String[] { "STREET", "CITY", "LATITUDE", "LONGITUDE", "SEND_DATE", "USER_ID" });

@Override
public ModelMetadata<Location> getMetadata() {
    return new LocationMetadata();
}

private String city;
private android.location.Location location;
private User user;
private String street;
private Date sendDate;

public String getCity() {
    failIfStub();
    return city;
}

public void setCity(String city) {
    failIfStub();
    this.city = city;
}

public android.location.Location getLocation() {
    failIfStub();
    return location;
}

public void setLocation(android.location.Location location) {
    failIfStub();
    this.location = location;
}

public User getUser() {
    failIfStub();
    return user;
}

public void setUser(User user) {
    failIfStub();
    this.user = user;
}

/**
 * Replaces any existing Location object with a new one tagged with the passive provider and then
 * sets both coordinates. Unlike the setters, it skips failIfStub.
 */
public void setCoordinates(double latitude, double longitude) {
    location = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
}

public String getStreet() {
    failIfStub();
    return street;
}

public void setStreet(String street) {
    failIfStub();
    this.street = street;
}

public Date getSendDate() {
    failIfStub();
    return sendDate;
}

public void setSendDate(Date sendDate) {
    failIfStub();
    this.sendDate = sendDate;
}
}
