/*
 * Saving and reading back locations, both as RxJava observables of the Location model.
 */
package com.syrenor.spray.api;

import com.syrenor.spray.sqlite.models.Location;

import rx.Observable;

public interface LocationApi {

    Observable<Location> save(Location location);

    Observable<Location> getLastLocation();
}
