/*
 * Sends user reports to Parse and exposes each save as an Observable. reportUser fills a
 * UserReport with the reported user and the signed-in user; save then converts it with
 * ParseUserReport.createFrom, saves it in the background and emits the result.
 */
package com.syrenor.spray.api.parse;

import com.syrenor.spray.api.UserReportApi;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.realm.models.UserReport;
import com.syrenor.spray.sqlite.models.User;
import com.parse.ParseException;
import com.parse.SaveCallback;

import rx.Observable;
import rx.subjects.ReplaySubject;

public class ParseUserReportApi implements UserReportApi {

    public Observable<UserReport> save(final UserReport room) {
        // A ReplaySubject keeps the outcome, so a subscriber that arrives after the background
        // save has finished still receives the report or the error.
        final ReplaySubject<UserReport> subject = ReplaySubject.create();

        final ParseUserReport parseUserReport = ParseUserReport.createFrom(room);

        parseUserReport.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // On success one converted model is emitted and the stream completes; on
                    // failure the ParseException is the only signal.
                    subject.onNext(parseUserReport.toLoadedModel());
                    subject.onCompleted();
                } else {
                    subject.onError(e);
                }
            }
        });

        return subject;
    }

    @Override
    public Observable<UserReport> reportUser(User user) {
        UserParse parseUser = new UserTransformer().createFrom(user);
        UserReport userReport = new UserReport();
        userReport.setUserReported(parseUser);
        // The reporter is whoever is signed in on this device.
        userReport.setUser((UserParse) UserParse.getCurrentUser());
        return save(userReport);
    }
}
