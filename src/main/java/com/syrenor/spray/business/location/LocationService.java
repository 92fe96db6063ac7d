/*
 * Location updates come from a BestLocationProvider that onCreate builds, and each one flows
 * through onNewLocation, then findAddress on the io scheduler, then saveLocation on the main
 * thread, and once the server has stored it, loadPeopleAround and publishPeopleAround.
 * startUpdates registers the provider again with the interval and distance for the current
 * foreground flag, on every start command and every isForeground emission. requestLocationUpdate
 * skips geocoding and saving and only reloads the people around the last published location. The
 * four subjects are the service's outputs, shared through injection with whatever subscribes to
 * them.
 */
package com.syrenor.spray.business.location;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.syrenor.spray.CurrentCity;
import com.syrenor.spray.IsForeground;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.business.sync.LocationSync;
import com.syrenor.spray.business.sync.UserSync;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.radars.UserCoordinates;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import roboguice.service.RoboService;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.util.async.Async;

/**
 * Follows the device's location (foreground distance and interval while the app is shown,
 * background ones otherwise), publishes it with its city, saves it to the server and publishes the
 * people around it: the server's nearest contacts, nearest first.
 */
public class LocationService extends RoboService {

    /**
     * Holds the latest location; requestLocationUpdate reads its value back, so it must be
     * published before anything else in onNewLocation.
     */
    @Inject
    private BehaviorSubject<Location> locationSubject;
    @Inject
    @CurrentCity
    private BehaviorSubject<String> currentCitySubject;
    @Inject
    private BehaviorSubject<PeopleAround> peopleAroundSubject;
    /**
     * Each emission reloads the people around the last known location, and does nothing until a
     * first location has arrived.
     */
    @Inject
    @RequestLocationUpdate
    private PublishSubject<Void> requestLocationUpdate;
    @Inject
    @IsForeground
    private Observable<Boolean> isForeground;
    /**
     * Passed unchanged as the second argument of bestLocationProvider.start.
     */
    @Inject
    @MinLocationDistanceForeground
    private Integer minDistanceForeground;
    @Inject
    @MinLocationDistanceBackground
    private Integer minDistanceBackground;
    // Seconds between updates.
    @Inject
    @FastestLocationUpdateForeground
    private Long fastestUpdateForeground;
    /**
     * Multiplied by 1000 in startUpdates, so 60 here becomes 60000 there.
     */
    @Inject
    @FastestLocationUpdateBackground
    private Long fastestUpdateBackground;
    @Inject
    private LocationSync locationSync;
    @Inject
    private UserSync userSync;

    /**
     * Used by startUpdates and onDestroy, so it has to exist before any of them runs; onCreate
     * assigns it first.
     */
    private BestLocationProvider bestLocationProvider;
    // Only the two lasting subscriptions; the one-shot chains below are not kept.
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    // The service is mostly started from a shown screen; later switches come from isForeground.
    private boolean foreground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        bestLocationProvider = new BestLocationProvider(this, new BestLocationListener() {
            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extra) {
            }

            @Override
            public void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh) {
                onNewLocation(location);
            }
        });
        // Subscribed only after the provider exists, because any emission, even one delivered at
        // subscription, calls startUpdates, which uses the provider.
        subscriptions.add(isForeground.subscribe(new OnNextSubscriber<Boolean>() {
            @Override
            public void next(Boolean shown) {
                foreground = shown;
                startUpdates();
            }
        }));
        subscriptions.add(requestLocationUpdate.subscribe(new OnNextSubscriber<Void>() {
            @Override
            public void next(Void request) {
                // getValue is null until a first location has been published, and then there is
                // nothing to search around.
                if (locationSubject.getValue() != null) {
                    loadPeopleAround(locationSubject.getValue());
                }
            }
        }));
    }

    /**
     * Each start (again after a permission grant or location being switched on) re-registers the
     * updates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs after onCreate, so the provider exists; with START_STICKY, Android recreates a
        // killed service and calls this again, which re-registers the updates.
        super.onStartCommand(intent, flags, startId);
        startUpdates();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the location callbacks and both lasting subscriptions; chains already under way are
        // not held here and still finish.
        bestLocationProvider.stop();
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startUpdates() {
        // Picks both values from the same flag, e.g. foreground true with fastestUpdateForeground
        // 5 gives an interval of 5000 ms.
        long interval = foreground ? fastestUpdateForeground : fastestUpdateBackground;
        int distance = foreground ? minDistanceForeground : minDistanceBackground;
        bestLocationProvider.start(interval * 1000, distance);
    }

    private void onNewLocation(Location location) {
        // Published before the slow address lookup, so subscribers get the location without
        // waiting for it.
        locationSubject.onNext(location);
        // The geocoder may block on I/O, so it runs on the io scheduler, and the result comes back
        // to the main thread for the subjects and the save. A null address is still delivered, so
        // the location is saved without a city or street.
        Async.start(() -> findAddress(location), Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OnNextSubscriber<Address>() {
                    @Override
                    public void next(Address address) {
                        // Without a locality, the city already published stays current.
                        if (address != null && address.getLocality() != null) {
                            currentCitySubject.onNext(address.getLocality());
                        }
                        saveLocation(location, address);
                    }
                });
    }

    /**
     * Null when the device has no geocoder or it finds nothing.
     */
    private Address findAddress(Location location) {
        // Without a geocoder backend the lookup cannot run at all.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // Asks for at most one result; Geocoder throws IllegalArgumentException for a latitude
            // or longitude out of range, which is handled like a failed lookup.
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            Log.e("SPRAY", "Could not find the address of a location", e);
            return null;
        }
    }

    private void saveLocation(Location location, Address address) {
        // Without a logged-in user, nothing is saved and no people are loaded.
        UserParse currentUser = (UserParse) UserParse.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        com.syrenor.spray.sqlite.models.Location newLocation = new com.syrenor.spray.sqlite.models.Location();
        newLocation.setUser(new UserTransformer().toModel(currentUser));
        newLocation.setLocation(location);
        newLocation.setSendDate(new Date());
        // City and street stay unset when the lookup failed.
        if (address != null) {
            newLocation.setCity(address.getLocality());
            newLocation.setStreet(address.getThoroughfare());
        }
        // Only the first result of the save is used, and people are loaded after it, so the server
        // query sees the location just stored.
        locationSync.saveNewLocation(newLocation).first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OnNextSubscriber<com.syrenor.spray.sqlite.models.Location>() {
                    @Override
                    public void next(com.syrenor.spray.sqlite.models.Location saved) {
                        loadPeopleAround(location);
                    }
                });
    }

    /**
     * The nearest contacts are found around the current user's location on the server, so the user
     * is fetched first to hold the one just saved.
     */
    private void loadPeopleAround(Location location) {
        UserParse currentUser = (UserParse) UserParse.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // Read once, before the fetch, from the setting, with MAX_NEARBY_PEOPLE_LIMIT as the
        // default when it is not set.
        int limit = SettingsManager.getInstance(this).getIntegerSettingWithDefault("key_spray_people_limit", Utils.MAX_NEARBY_PEOPLE_LIMIT);
        currentUser.fetchInBackground(new GetCallback<UserParse>() {
            @Override
            public void done(UserParse user, ParseException e) {
                // On a failed fetch nothing is published, and subscribers keep the previous people
                // around.
                if (e != null) {
                    Log.e("SPRAY", "Could not fetch the current user", e);
                    return;
                }
                userSync.loadNearestContacts(limit, 0).first()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new OnNextSubscriber<List<User>>() {
                            @Override
                            public void next(List<User> users) {
                                publishPeopleAround(location, users);
                            }
                        });
            }
        });
    }

    /**
     * Each user is paired with the location of their last stored location, or with null when they
     * have none.
     */
    private void publishPeopleAround(Location location, List<User> users) {
        List<UserCoordinates> userCoordinates = new ArrayList<>();
        for (User user : users) {
            com.syrenor.spray.sqlite.models.Location lastLocation = user.getLastLocation();
            userCoordinates.add(new UserCoordinates(user, lastLocation == null ? null : lastLocation.getLocation()));
        }
        // Nearest first, those without a location last: a spray goes to the first selected ones.
        Collections.sort(userCoordinates, (first, second) -> Float.compare(distanceTo(location, first), distanceTo(location, second)));
        PeopleAround peopleAround = new PeopleAround(userCoordinates.size());
        peopleAround.setUserCoordinates(userCoordinates);
        peopleAroundSubject.onNext(peopleAround);
    }

    private static float distanceTo(Location location, UserCoordinates userCoordinates) {
        // Float.MAX_VALUE sorts a user without a location after every real distance, e.g. 300 m,
        // none, 50 m become 50 m, 300 m, none.
        return userCoordinates.getLocation() == null ? Float.MAX_VALUE : location.distanceTo(userCoordinates.getLocation());
    }
}
