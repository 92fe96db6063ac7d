package com.syrenor.spray.business.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the GPS and network providers of the device's LocationManager and hands the listener
 * only locations better than the best one so far: at start the better stored last known location
 * (not fresh), then each better new fix (fresh). Provider state changes are passed on as they come.
 */
public class BestLocationProvider {

    public enum LocationType {
        GPS, NETWORK
    }

    // A fix this much newer than the best one wins whatever its accuracy, and one this much older loses.
    private static final long SIGNIFICANTLY_NEWER = 2 * 60 * 1000L;
    // Metres a newer fix from the same provider may be less accurate and still be taken.
    private static final float ACCEPTED_ACCURACY_LOSS = 200;

    private final LocationManager locationManager;
    private final BestLocationListener listener;
    private final ProviderListener gpsListener = new ProviderListener(LocationType.GPS);
    private final ProviderListener networkListener = new ProviderListener(LocationType.NETWORK);
    private Location bestLocation;

    public BestLocationProvider(Context context, BestLocationListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * (Re)starts the updates of both providers with the given minimum time (ms) and distance (m)
     * between them.
     */
    public void start(long minTime, float minDistance) {
        stop();
        Location lastKnown = null;
        for (ProviderListener providerListener : new ProviderListener[] {gpsListener, networkListener}) {
            try {
                Location location = locationManager.getLastKnownLocation(providerListener.provider);
                if (isBetter(location, lastKnown)) {
                    lastKnown = location;
                }
                locationManager.requestLocationUpdates(providerListener.provider, minTime, minDistance,
                        providerListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission yet, or no such provider on the device.
                Log.e("SPRAY", "Cannot follow location provider " + providerListener.provider, e);
            }
        }
        if (isBetter(lastKnown, bestLocation)) {
            bestLocation = lastKnown;
            listener.onLocationUpdate(lastKnown, typeOf(lastKnown), false);
        }
    }

    public void stop() {
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    private static LocationType typeOf(Location location) {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationType.GPS : LocationType.NETWORK;
    }

    private static boolean isBetter(Location location, Location best) {
        if (location == null) {
            return false;
        }
        if (best == null) {
            return true;
        }
        long timeDelta = location.getTime() - best.getTime();
        if (timeDelta > SIGNIFICANTLY_NEWER) {
            return true;
        }
        if (timeDelta < -SIGNIFICANTLY_NEWER) {
            return false;
        }
        float accuracyDelta = location.getAccuracy() - best.getAccuracy();
        boolean sameProvider = location.getProvider() != null && location.getProvider().equals(best.getProvider());
        return accuracyDelta < 0 || timeDelta >= 0
                && (accuracyDelta <= 0 || sameProvider && accuracyDelta <= ACCEPTED_ACCURACY_LOSS);
    }

    private class ProviderListener implements LocationListener {
        private final LocationType type;
        private final String provider;

        ProviderListener(LocationType type) {
            this.type = type;
            this.provider = type == LocationType.GPS ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (isBetter(location, bestLocation)) {
                bestLocation = location;
                listener.onLocationUpdate(location, type, true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
