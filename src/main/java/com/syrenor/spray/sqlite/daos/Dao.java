/*
 * Provides generic reactive SQLite access for one model type, driven by the ModelMetadata passed
 * to the constructor for the table name, column aliases and row mapper. Reads build SQL with ?
 * placeholders and run it through BriteDatabase.createQuery on the metadata table, so the
 * resulting Observable emits again when that table changes. Each query result is turned into
 * models with mapFirstRow or mapAllRows. Writes go to the shared ModelWriter, either on the
 * caller's thread or on the io scheduler via inBackground. Subclasses supply the metadata and add
 * table-specific queries using the protected db and metadata fields.
 */
package com.syrenor.spray.sqlite.daos;

import android.database.Cursor;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.models.Model;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

public abstract class Dao<T extends Model<T>> {

    protected ModelMetadata<T> metadata;
    protected BriteDatabase db;
    protected ModelWriter modelWriter;

    public Dao(ModelMetadata<T> metadata, BriteDatabase db, ModelWriter modelWriter) {
        this.metadata = metadata;
        this.db = db;
        this.modelWriter = modelWriter;
    }

    /**
     * The method's own T is unrelated to the class's model type. Async.start invokes the action on
     * the io scheduler as soon as this method is called, not on subscription, and the Observable
     * emits the single returned value.
     */
    protected <T> Observable<T> inBackground(Func0<T> action) {
        return Async.start(action, Schedulers.io());
    }

    public Observable<T> find(long id) {
        return findBy("ID", id);
    }

    public Observable<T> find(T model) {
        return find(model.getId());
    }

    /**
     * Builds one equality test per value, joined with or: findBy("ID", 3, 5) gives "<alias> = ? or
     * <alias> = ?" with arguments "3" and "5". Values are bound as strings through String.valueOf,
     * and only the first matching row is emitted.
     */
    public <V> Observable<T> findBy(String column, V... values) {
        StringBuilder conditions = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            if (i > 0) conditions.append(" or ");
            conditions
                    .append(metadata.columnAlias(column))
                    .append(" = ?");
        }

        List<String> valuesAsStrings = Stream.of(values)
                .map(value -> String.valueOf(value))
                .collect(Collectors.toList());

        return db.createQuery(
                metadata.table(),
                "select " + metadata.selectAliasesAsString() + " from " + metadata.table() + " where " + conditions.toString(),
                valuesAsStrings.toArray(new String[valuesAsStrings.size()])
        ).map(mapFirstRow(metadata.table()));
    }

    /**
     * Unlike findBy, the column name goes into the SQL as given rather than through columnAlias.
     * One ? per value is joined into the IN list, so three values give "IN (? , ? , ?)", and every
     * matching row is emitted as a list.
     */
    public <V> Observable<List<T>> findIn(String column, List<V> values) {
        List<String> placeholders = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            placeholders.add("?");
        }
        String inElements = StringUtils.join(placeholders, " , ");
        String select = "SELECT " + metadata.selectAliasesAsString() + " FROM " + metadata.table() + " WHERE " + column + " IN (" + inElements + ")";

        List<String> valuesAsStrings = Stream.of(values)
                .map(value -> String.valueOf(value))
                .collect(Collectors.toList());

        return db.createQuery(
                metadata.table(),
                select,
                valuesAsStrings.toArray(new String[valuesAsStrings.size()])
        ).map(mapAllRows(metadata.table()));
    }

    public Observable<List<T>> findInStrings(String column, List<String> values) {
        // Each value is bound as a query argument
        return findIn(column, values);
    }

    /**
     * Maps only the cursor's first row and yields null when there are no rows. The finally block
     * closes the cursor on every path, including when the mapper throws.
     */
    protected Func1<SqlBrite.Query, T> mapFirstRow(String table) {
        return (query) -> {
            Cursor cursor = query.run();
            try {
                T result = null;
                if (cursor.moveToNext()) {
                    result = metadata.readMapper(table).call(cursor);
                }
                return result;
            } finally {
                cursor.close();
            }
        };
    }

    /**
     * Collects all rows synchronously with toBlocking, so the list is complete inside this map
     * step instead of being returned as a nested Observable.
     */
    protected Func1<SqlBrite.Query, List<T>> mapAllRows(String table) {
        return (query) -> query.asRows(metadata.readMapper(table)).toList().toBlocking().first();
    }

    public Observable<List<T>> fromSelect(Select<T> select) {
        return select.get(db).flatMap((query) -> query.asRows(metadata.readMapper(metadata.table())).toList());
    }

    public Observable<List<T>> fromDistinctSelect(Select<T> select) {
        // distinct drops repeated models using their equals and hashCode.
        return select.get(db).flatMap((query) -> query.asRows(metadata.readMapper(metadata.table())).distinct().toList());
    }

    public Observable<T> fromSelectSingleResult(Select<T> select) {
        return select.get(db).map(mapFirstRow(metadata.table()));
    }

    public List<Long> save(T... models) {
        return modelWriter.saveModels(models);
    }

    public List<Long> save(List<T> models) {
        return modelWriter.saveModels(models);
    }

    public Observable<List<Long>> saveInBackground(T... models) {
        return inBackground(() -> modelWriter.saveModels(models));
    }

    public Observable<List<Long>> saveInBackground(List<T> models) {
        return inBackground(() -> modelWriter.saveModels(models));
    }

    /**
     * Emits the objects that every given user is linked to. One sub-select per user over the
     * relation table is chained with INTERSECT and then joined to the object table. For users 7
     * and 9 with limit 10, args is ["7", "9", "10"]: the two user placeholders come first, and the
     * extra last slot fills the LIMIT placeholder.
     */
    public Observable<List<T>> loadCommonInterestOfUsers(List<User> users,
                                                         int limit,
                                                         String relationTable,
                                                         String relationUserPointer,
                                                         String relationObjectPointer,
                                                         String tableCommonObjectTable,
                                                         String tableObjectPointer) {
        List<String> usersSelect = new ArrayList<>();
        String[] args = new String[users.size() + 1];

        for (int i = 0; i < users.size(); i++) {
            args[i] = String.valueOf(users.get(i).getId());
            usersSelect.add(
                    "SELECT " + relationObjectPointer + " FROM " + relationTable + " WHERE " + relationUserPointer + " = ?"
            );
        }
        args[args.length - 1] = String.valueOf(limit);

        String aliases = StringUtils.join(metadata.selectAliases(), ",");
        String relations = StringUtils.join(usersSelect, " INTERSECT ");

        String queryString = "SELECT " +
                aliases +
                " FROM (" + relations + ") " +
                " JOIN " +
                tableCommonObjectTable +
                " ON " +
                tableCommonObjectTable + "." + tableObjectPointer + " = " + relationObjectPointer +
                " LIMIT " +
                " ?";

        return db.createQuery(metadata.table(), queryString, args)
                .map((query) -> query.asRows(metadata.readMapper(metadata.table())).toList().toBlocking().first());
    }
}
