/*
 * Stores and reads the current user's location on the Parse backend, running each blocking Parse
 * call on the io scheduler and converting between Location models and Parse objects with
 * LocationTransformer. save writes the location and then chains into getLastLocation, so its
 * observable emits the newest stored location rather than the input.
 */
package com.syrenor.spray.api.parse;

import com.syrenor.spray.api.LocationApi;
import com.syrenor.spray.api.parse.transformers.LocationTransformer;
import com.syrenor.spray.sqlite.models.Location;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

public class ParseLocationApi implements LocationApi {

    @Override
    public Observable<Location> save(Location location) {
        LocationTransformer locationTransformer = new LocationTransformer();
        final ParseLocation parseLocation = locationTransformer.createFrom(location);
        return Async.start(() -> {
            try {
                // A failed save is dropped, and the chain still reads back whichever location is
                // newest.
                parseLocation.save();
            } catch (ParseException ignore) {
            }
            return null;
        }, Schedulers.io()).flatMap((v) -> getLastLocation());
    }

    @Override
    public Observable<Location> getLastLocation() {
        return Async.start(() -> {
            ParseQuery<ParseLocation> query = ParseQuery.getQuery("Location");
            query.whereEqualTo("user", UserParse.getCurrentUser());
            query.orderByDescending("createdAt");
            // Newest-first ordering with a limit of 1 leaves only the current user's latest
            // location.
            query.setLimit(1);
            List<ParseLocation> result;
            try {
                result = query.find();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            if (result != null && result.size() > 0) {
                return new LocationTransformer().toModel(result.get(0));
            }
            // With no stored location the observable emits null.
            return null;
        }, Schedulers.io());
    }
}
