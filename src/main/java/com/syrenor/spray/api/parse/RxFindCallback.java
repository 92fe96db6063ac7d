/*
 * Adapts a Parse find callback to Rx: done pushes the query result or the error into a
 * ReplaySubject, which callers get through getObservable.
 */
package com.syrenor.spray.api.parse;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

public class RxFindCallback<T extends ParseObject> implements FindCallback<T> {
    private Subject<List<T>, List<T>> subject;

    RxFindCallback() {
        subject = ReplaySubject.create();
    }

    @Override
    public void done(List<T> objects, ParseException e) {
        if (e == null) {
            // An empty result still emits one list (a new empty ArrayList), so on success
            // subscribers get an onNext before onCompleted.
            if (!objects.isEmpty()) {
                subject.onNext(objects);
            } else {
                subject.onNext(new ArrayList<T>());
            }
            subject.onCompleted();
        } else {
            subject.onError(e);
        }
    }

    public Subject<List<T>, List<T>> getObservable() {
        return subject;
    }
}
