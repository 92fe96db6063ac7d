/*
 * Saves a new location on the server, stores the server's returned copy locally and relays it
 * through a PublishSubject that callers must subscribe to before the server answers.
 */
package com.syrenor.spray.business.sync;

import com.syrenor.spray.api.LocationApi;
import com.syrenor.spray.sqlite.daos.LocationDao;
import com.syrenor.spray.sqlite.models.Location;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import rx.Observable;
import rx.subjects.PublishSubject;

public class LocationSync extends Sync{

  private LocationDao locationDao;
  private LocationApi locationApi;

  @Inject
  public LocationSync(LocationDao locationDao, LocationApi locationApi) {
    this.locationDao = locationDao;
    this.locationApi = locationApi;
  }

  public Observable<Location> saveNewLocation(final Location locationToSave) {
    final PublishSubject<Location> subject = PublishSubject.create();

    locationApi.save(locationToSave).subscribe(new OnNextSubscriber<Location>() {
      @Override
      public void next(Location location) {
        // Stores the server's copy, not the object passed in; with no observeOn, this runs on
        // whichever thread the API emits on.
        locationDao.save(location);
        subject.onNext(location);
      }
    });

    return subject;
  }

}
