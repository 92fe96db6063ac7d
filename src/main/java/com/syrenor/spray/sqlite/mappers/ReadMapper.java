/*
 * Turns the current row of a Cursor into a model: subclasses read their own columns in read, and
 * call sets the id and wires each relation the metadata defines. Columns are found through aliases
 * built from the mapper's prefix, so one joined row can hold several models, each read by a mapper
 * with its own prefix. A belongs-to relation is read from joined columns when they are present and
 * otherwise set as an id-only stub. A has-many relation becomes a SelectFactory that builds its
 * query later.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;
import android.os.Looper;

import com.annimon.stream.Stream;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.models.Model;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.Relationships;
import com.syrenor.spray.util.SprayApp;
import com.syrenor.spray.util.SprayAssertions;

import java.util.Date;

import rx.functions.Func1;

public abstract class ReadMapper<M extends Model<M>> implements Func1<Cursor, M> {

    /**
     * Nested relations extend this prefix as prefix + "__" + relation name; for example, prefix
     * "users" with relation "location" reads columns under "users__location".
     */
    String prefix;
    private ModelMetadata<M> metadata;

    public ReadMapper(String prefix, ModelMetadata<M> metadata) {
        this.prefix = prefix;
        this.metadata = metadata;
    }

    @Override
    public final M call(final Cursor cursor) {
        SprayAssertions.assertInDebug(SprayApp.allowDbOperationsOnUIThread || Looper.myLooper() != Looper.getMainLooper(),  "Database operations should never run on the main thread");

        final M model = metadata.create();
        model.setId(readLong(cursor, "ID"));

        read(model, cursor);

        metadata.relationshipDefinition().define(new Relationships() {
            // Reads the joined model when its columns are present, otherwise sets a stub holding only the id
            private void readBelongsTo(String relationName, String column, ModelMetadata belongsToMetadata, Getter getter, Setter setter) {
                String belongsToPrefix = prefix + "__" + relationName;
                Model related = null;
                // There are three outcomes. A joined ID that is present and positive reads the
                // full related model from the same row. A joined ID that is zero or negative
                // leaves the relation null. A missing joined ID gives a stub whose id comes from
                // this model's own foreign-key column.
                if (fieldExists(cursor, belongsToPrefix, "ID")) {
                    int id = cursor.getInt(cursor.getColumnIndex(ModelMetadata.columnAlias(belongsToPrefix, "ID")));
                    if(id > 0) {
                        related = belongsToMetadata.readMapper(belongsToPrefix).call(cursor);
                    }
                } else {
                    related = belongsToMetadata.create();
                    related.setDatabaseStub(true);
                    related.setId(readInt(cursor, column));
                }

                setter.set(model, related);
            }

            @Override
            public void hasManyThrough(String throughMyColumn, String throughOtherColumn, ModelMetadata throughMetadata, ModelMetadata hasManyMetadata, Setter setter) {
                // The Select is built only when the factory is asked for it; it joins the through
                // table on its other column to the target ID and filters its own column by this
                // model's id.
                SelectFactory factory = new SelectFactory(() -> {

                    String join =  "join " + throughMetadata.table() + " on " + throughMetadata.columnAlias(throughOtherColumn) + " = " + hasManyMetadata.columnAlias("ID");
                    return new Select<>(hasManyMetadata, hasManyMetadata.selectAliases())
                            .field(throughMetadata.selectAlias(throughMyColumn))
                            .field(throughMetadata.selectAlias(throughOtherColumn))
                            .join(join, throughMetadata.table())
                            .where(throughMetadata.columnAlias(throughMyColumn) + " = ?", String.valueOf(model.getId()));

                });

                setter.set(model, factory);
            }

            @Override
            public void belongsTo(String m, String column, ModelMetadata metadata, Getter getter, Setter setter) {
                readBelongsTo(m, column, metadata, getter, setter);
            }

            @Override
            public void polymorphicBelongsTo(String m, String column, String typeColumn, Getter getter, Setter setter, ModelMetadata... metadatas) {
                String type = readString(cursor, typeColumn);

                if(type != null) {
                    // The type column holds a table name, and the first candidate with that table
                    // is used; findFirst().get() throws when no candidate matches, and a null type
                    // leaves the relation unset.
                    ModelMetadata typeMetadata = Stream.of(metadatas).filter(candidate -> candidate.table().equals(type)).findFirst().get();
                    readBelongsTo(m, column, typeMetadata, getter, setter);
                }
            }

            @Override
            public void hasMany(String foreignColumn, ModelMetadata metadata, Getter getter, Setter setter) {
                SelectFactory factory = new SelectFactory(() -> {
                    // Here metadata is the parameter, which shadows the field; the query selects
                    // related rows whose foreignColumn equals this model's id.
                    return new Select(metadata, metadata.selectAliases(), foreignColumn + " = ?", String.valueOf(model.getId()));
                });

                setter.set(model, factory);
            }
        });

        return model;
    }

    /**
     * Returns -1 when the prefixed alias is not a column of the cursor; fieldExists checks for
     * exactly this case.
     */
    private int idx(Cursor cursor, String columnName) {
        String columnAlias = ModelMetadata.columnAlias(prefix, columnName);
        return cursor.getColumnIndex(columnAlias);
    }

    public String readString(Cursor cursor, String columnName) {
        return cursor.getString(idx(cursor, columnName));
    }

    public long readLong(Cursor cursor, String columnName) {
        return cursor.getLong(idx(cursor, columnName));
    }

    public int readInt(Cursor cursor, String columnName) {
        return cursor.getInt(idx(cursor, columnName));
    }

    public boolean readBoolean(Cursor cursor, String columnName) {
        // Any stored value other than 1 reads as false.
        return cursor.getInt(idx(cursor, columnName)) == 1;
    }

    public Date readDate(Cursor cursor, String columnName) {
        return new Date(cursor.getLong(idx(cursor, columnName)));
    }

    public double readDouble(Cursor cursor, String columnName) {
        return cursor.getDouble(idx(cursor, columnName));
    }

    protected abstract void read(M model, Cursor cursor);

    public boolean fieldExists(Cursor cursor, String table, String column) {
        return cursor.getColumnIndex(ModelMetadata.columnAlias(table, column)) != -1;
    }
}
