/*
 * Binds the location settings and the shared reactive subjects as fixed instances, so every
 * injection point gets the same object.
 */
package com.syrenor.spray.business.location;

import android.location.Location;

import com.syrenor.spray.CurrentCity;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;

import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class LocationModule extends AbstractModule {

    @Override
    protected void configure() {
        // The foreground values are smaller than the background ones: distance 10 against 100,
        // interval 30 against 1200. Their units depend on the code that consumes them.
        bind(Integer.class).annotatedWith(MinLocationDistanceForeground.class).toInstance(10);
        bind(Long.class).annotatedWith(FastestLocationUpdateForeground.class).toInstance(30L);
        bind(Integer.class).annotatedWith(MinLocationDistanceBackground.class).toInstance(100);
        bind(Long.class).annotatedWith(FastestLocationUpdateBackground.class).toInstance(1200L);

        // Because this is a single instance, anything emitted on it reaches every subscriber.
        bind(new TypeLiteral<PublishSubject<Void>>(){}).annotatedWith(RequestLocationUpdate.class).toInstance(PublishSubject.create());
        // Seeded with null, so a new subscriber first gets null until a real location is emitted;
        // the city subject below works the same way.
        bind(new TypeLiteral<BehaviorSubject<Location>>(){}).toInstance(BehaviorSubject.create((Location) null));
        bind(new TypeLiteral<BehaviorSubject<String>>(){}).annotatedWith(CurrentCity.class).toInstance(BehaviorSubject.create((String) null));
    }
}
