/*
 * An immutable SQL SELECT builder for one model table, whose text comes from toString and whose
 * live query comes from get. Every modifier returns a new Select that copies all settings and
 * replaces or extends one of them, so a base query can be shared and refined without being
 * altered. An include path walks the model's relations one segment at a time, ending at a
 * belongs-to relation. That relation adds the related columns to the select list, a left join with
 * a path-based alias, and the related table to the set of tables whose changes make the query emit
 * again.
 */
package com.syrenor.spray.sqlite;

import com.syrenor.spray.sqlite.models.BelongsToRelationships;
import com.syrenor.spray.sqlite.models.Model;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.Relationships;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.QueryObservable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.roboguice.shaded.goole.common.collect.ObjectArrays;

/**
 * Query builder to be used with Dao.
 */
public class Select<T extends Model<T>> {
    /**
     * Array settings are never modified in place; appending builds a new array, so instances can
     * share the same arrays.
     */
    private String[] fields = new String[0];
    private String[] args = new String[0];
    private String[] includes = new String[0];
    private String[] joins = new String[0];
    private String[] observedTables = new String[0];
    /**
     * -1 is the sentinel for "no LIMIT clause"; offset uses the same convention.
     */
    private int limit = -1;
    private int offset = -1;
    /**
     * A null order, groupBy or where leaves that clause out of the SQL entirely.
     */
    private String order = null;
    private String groupBy = null;

    private ModelMetadata<T> metadata;
    private String where;

    public Select(ModelMetadata<T> metadata) {
        this.metadata = metadata;
        // Without an explicit field list, all of the model's own aliased columns are selected.
        this.fields = metadata.selectAliases();
    }

    public Select(ModelMetadata<T> metadata, String[] fields) {
        this.metadata = metadata;
        this.fields = fields;
    }

    public Select(ModelMetadata<T> metadata, String[] fields, String where, String... args) {
        this.metadata = metadata;
        this.fields = fields;
        this.where = where;
        // The args bind positionally to the ? placeholders in where, in order.
        this.args = args;
    }

    public Select(ModelMetadata<T> metadata, String[] fields, String[] includes, String[] joins,
                  String[] observedTables, String where, int limit,
                  int offset, String order, String groupBy, String... args) {
        this.metadata = metadata;
        this.fields = fields;
        this.includes = includes;
        this.where = where;
        this.args = args;
        this.limit = limit;
        this.offset = offset;
        this.joins = joins;
        this.observedTables = observedTables;
        this.order = order;
        this.groupBy = groupBy;
    }

    public QueryObservable get(BriteDatabase db) {
        // The observed tables tell sqlbrite which table writes should re-run the query; args are
        // bound to the placeholders in the accumulated where text.
        return db.createQuery(prepareObservedTables(), this.toString(), args);
    }

    /**
     * Collects the base table, tables added through join, and the target table of each include, so
     * that changes to any joined data refresh the result.
     */
    private Iterable<String> prepareObservedTables() {
        final List<String> tables = new ArrayList<>();
        tables.add(metadata.table());
        tables.addAll(Arrays.asList(observedTables));
        for (String include : includes) {
            ModelMetadata<? extends Model> currentMetadata = metadata;
            String[] includeSegments = StringUtils.split(include, "/");
            // Every segment except the last names a nested relation; the last must name a
            // belongs-to relation on the model reached this way.
            for (int i = 0; i < includeSegments.length - 1; i++) {
                currentMetadata = currentMetadata.metadataNamed(includeSegments[i]);
            }
            String lastSegment = includeSegments[includeSegments.length - 1];
            currentMetadata.belongsToNamed(lastSegment, new BelongsToRelationships() {
                @Override
                public void polymorphicBelongsTo(String name, String column, String typeColumn, Relationships.Getter getter, Relationships.Setter setter, ModelMetadata[] metadata) {
                    throw new NotImplementedException("");
                }

                @Override
                public void belongsTo(String name, String column, ModelMetadata belongsToMetadata, Relationships.Getter getter, Relationships.Setter setter) {
                    tables.add(belongsToMetadata.table());
                }
            });
        }
        return tables;
    }

    public Select<T> field(String field) {
        // Appends one raw expression to the select list, after the existing fields.
        return new Select<>(metadata, ObjectArrays.concat(fields, field), includes, joins, observedTables, where, limit, offset, order, groupBy, args);
    }

    public Select<T> include(String... include) {
        // The varargs form one path, so include("a", "b") is stored as "a/b" and means relation b
        // of relation a.
        return new Select<>(metadata, fields, ObjectArrays.concat(includes, StringUtils.join(include, "/")), joins, observedTables, where, limit, offset, order, groupBy, args);
    }

    public Select<T> join(String join, String table) {
        // The join text is inserted verbatim, and its table is added to the observed tables so
        // that writes to it refresh the query.
        return new Select<>(metadata, fields, includes, ObjectArrays.concat(joins, join), ObjectArrays.concat(observedTables, table), where, limit, offset, order, groupBy, args);
    }

    public Select<T> order(String order) {
        return new Select<>(metadata, fields, includes, joins, observedTables, where, limit, offset, order, groupBy, args);
    }

    public Select<T> groupBy(String groupBy) {
        return new Select<>(metadata, fields, includes, joins, observedTables, where, limit, offset, order, groupBy, args);
    }

    public Select<T> where(String where, String... args) {
        // Successive where calls are combined with "and", and their args are concatenated in call
        // order: where("X > ?", "1").where("Y > ?", "0") gives "X > ? and Y > ?" with args ["1",
        // "0"].
        if (this.where != null) {
            where = " and " + where;
        }
        return new Select<>(metadata, fields, includes, joins, observedTables, this.where != null ? this.where + where : where, limit, offset, order, groupBy, ObjectArrays.concat(this.args, args, String.class));
    }

    @Override
    public String toString() {
        final List<String> includeFields = new ArrayList<>();
        StringBuilder leftJoins = new StringBuilder();

        if (includes.length > 0) {
            for (String s : includes) {
                String[] includeSegments = StringUtils.split(s, "/");
                final String baseTablePrefix;
                // The left side of the join is the alias of the parent path. For base table
                // "chats" and path "a/b" it is "chats__a", so path "a" must also be included for
                // that alias to exist.
                if (includeSegments.length > 1) {
                    baseTablePrefix = metadata.table() + "__" + StringUtils.join(ArrayUtils.subarray(includeSegments, 0, includeSegments.length - 1), "__");
                } else {
                    baseTablePrefix = metadata.table();
                }


                // The alias encodes the whole path, for example "chats__a__b", which keeps two
                // includes that reach the same table through different paths distinct.
                final String joinedTablePrefix = metadata.table() + "__" + StringUtils.join(includeSegments, "__");
                ModelMetadata<? extends Model> currentMetadata = metadata;
                for (int i = 0; i < includeSegments.length - 1; i++) {
                    currentMetadata = currentMetadata.metadataNamed(includeSegments[i]);
                }
                String lastSegment = includeSegments[includeSegments.length - 1];
                currentMetadata.belongsToNamed(lastSegment, new BelongsToRelationships() {
                    @Override
                    public void polymorphicBelongsTo(String name, String column, String typeColumn, Relationships.Getter getter, Relationships.Setter setter, ModelMetadata[] metadata) {
                        throw new NotImplementedException("");
                    }

                    @Override
                    public void belongsTo(String name, String column, ModelMetadata belongsToMetadata, Relationships.Getter getter, Relationships.Setter setter) {
                        // The related model's columns are aliased under the joined prefix, so they
                        // can sit beside the base table's columns without clashing.
                        includeFields.addAll(Arrays.asList(ModelMetadata.selectAliases(joinedTablePrefix, belongsToMetadata.columns())));
                        leftJoins.append(" left join ");
                        leftJoins.append(belongsToMetadata.table());
                        leftJoins.append(" AS ");
                        leftJoins.append(joinedTablePrefix);
                        leftJoins.append(" on ");
                        leftJoins.append(baseTablePrefix);
                        leftJoins.append(".");
                        leftJoins.append(column);
                        leftJoins.append(" = ");
                        leftJoins.append(joinedTablePrefix);
                        leftJoins.append(".");
                        // The foreign-key column of the parent is matched against the related
                        // table's ID column, so a missing parent row still yields the base row
                        // with nulls.
                        leftJoins.append("ID");
                    }
                });
            }
        }

        String query = "select " + StringUtils.join(fields, ",");

        if (includes.length > 0) {
            // Included columns follow the explicit fields in the select list.
            query += ", " + StringUtils.join(includeFields, ", ");
        }

        query = query + " from " + metadata.table();

        if (includes.length > 0) {
            query = query + leftJoins.toString();
        }

        // Custom joins follow the include joins. An empty joins array just adds a space.
        query = query + " " + StringUtils.join(joins, " ");

        // Clauses are appended in the order SQLite requires: where, GROUP BY, ORDER BY, LIMIT,
        // OFFSET. The order of the builder calls therefore does not matter.
        if (where != null) {
            query = query + " where " + where;
        }

        if (groupBy != null) {
            query = query + " GROUP BY " + groupBy;
        }

        if (order != null) {
            query = query + " ORDER BY " + order;
        }

        if (limit != -1) {
            query = query + " LIMIT " + limit;
        }

        if (offset != -1) {
            query = query + " OFFSET " + offset;
        }

        return query;
    }

    public Select<T> limit(int limit) {
        return new Select<>(metadata, fields, includes, joins, observedTables, where, limit, offset, order, groupBy, args);
    }

    public Select<T> offset(int offset) {
        return new Select<>(metadata, fields, includes, joins, observedTables, where, limit, offset, order, groupBy, args);
    }
}
