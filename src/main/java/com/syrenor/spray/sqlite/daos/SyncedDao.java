/*
 * Base for DAOs of server-synced models. It wraps the inherited query streams so they re-emit only
 * when server update times change, and it adds lookups by server id and by newest update time.
 */
package com.syrenor.spray.sqlite.daos;

import com.annimon.stream.Stream;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.SyncedModel;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.Date;
import java.util.List;

import rx.Observable;

public abstract class SyncedDao<T extends SyncedModel<T>> extends Dao<T> {

    public SyncedDao(ModelMetadata<T> metadata, BriteDatabase db, ModelWriter modelWriter) {
        super(metadata, db, modelWriter);
    }

    public Observable<T> findByServerId(String serverId) {
        return findBy("SERVER_ID", new String[]{serverId});
    }

    @Override
    public Observable<List<T>> fromSelect(Select<T> select) {
        return super.fromSelect(select).compose(untilChangedList());
    }

    public Observable<List<T>> fromSyncDistinctSelect(Select<T> select) {
        return super.fromDistinctSelect(select).compose(untilChangedList());
    }

    @Override
    public Observable<T> fromSelectSingleResult(Select<T> select) {
        return super.fromSelectSingleResult(select).compose(untilChangedSingle());
    }



    public Observable<Date> newestServerUpdatedAt() {
        // The query re-runs when the table changes and reads the newest SERVER_UPDATED_AT as epoch
        // millis; an empty table gives Date(0).
        return db.createQuery(metadata.table(), "select SERVER_UPDATED_AT from " + metadata.table() + " order by SERVER_UPDATED_AT DESC limit 1")
                .mapToOneOrDefault(cursor -> new Date(cursor.getLong(0)), new Date(0));
    }

    private Observable.Transformer<T, T> untilChangedSingle() {
        // A null result maps to -1, so switching between no row and a row still emits.
        return observable -> observable.distinctUntilChanged(value -> value != null ? value.getServerUpdatedAt().getTime() : -1L);
    }

    private Observable.Transformer<List<T>, List<T>> untilChangedList() {
        // The key is the sum of all server update times. A list reordered without changes, say
        // times 5 and 7 becoming 7 and 5, is not re-emitted, and an empty list sums to 0.
        return listObservable -> listObservable.distinctUntilChanged(values -> Stream.of(values).map(value -> value.getServerUpdatedAt().getTime()).reduce(0L, (a, b) -> a + b));
    }
}
