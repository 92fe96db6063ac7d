/*
 * Callback contract for location events: a provider being disabled or enabled, status changes, and
 * each update with its BestLocationProvider type and whether it is fresh.
 */
package com.syrenor.spray.business.location;

import android.location.Location;
import android.os.Bundle;

public abstract class BestLocationListener {
    public abstract void onProviderDisabled(String provider);
    public abstract void onProviderEnabled(String provider);
    public abstract void onStatusChanged(String provider, int status, Bundle extra);
    public abstract void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh);
}
