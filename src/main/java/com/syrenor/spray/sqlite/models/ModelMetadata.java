package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes one model type's table and columns. The alias caches are static and keyed by table
 * name, so every instance and subclass shares them.
 */
public abstract class ModelMetadata<T extends Model<T>> {

    /**
     * This is keyed by table only, so the first columns array passed for a table is the one
     * cached. Later calls return it even if they pass different columns.
     */
    private static HashMap<String, String[]> selectAliasesCacheForTables = new HashMap<>();
    private static HashMap<String, HashMap<String, String>> selectAliasesCache = new HashMap<>();
    private static HashMap<String, HashMap<String, String>> columnAliasCache = new HashMap<>();

    /**
     * define a class that sets up all of the relationships
     */
    public interface RelationshipDefinition<T extends Model<T>> {
        void define(Relationships<T> relationships);
    }

    /**
     * The default is a no-op, so define() and the lookups below are safe before
     * defineRelationships is called.
     */
    private RelationshipDefinition<T> relationshipDefinition = relationships -> { };

    public void defineRelationships(RelationshipDefinition<T> relationshipDefinition) {
        this.relationshipDefinition = relationshipDefinition;
    }

    public RelationshipDefinition<T> relationshipDefinition() {
        return this.relationshipDefinition;
    }

    /**
     * Runs the definition with a visitor that notices only plain belongsTo. If a name repeats, the
     * last match wins. A polymorphic belongs-to never matches here. Throws
     * IllegalArgumentException when nothing matches.
     */
    public ModelMetadata<?> metadataNamed(String belongsToName){
        // This is a one-element array so the anonymous class can write to it despite capturing
        // only effectively final locals.
        final ModelMetadata<?>[] result = new ModelMetadata[] { null };
        relationshipDefinition.define(new Relationships<T>() {
            @Override
            public <O extends Model<O>> void belongsTo(String name, String column, ModelMetadata<O> metadata, Getter<O, T> getter, Setter<O, T> setter) {
                if (name.equals(belongsToName)) result[0] = metadata;
            }

            @Override
            public <O extends Model<O>> void polymorphicBelongsTo(String name, String column, String typeColumn, Getter<O, T> getter, Setter<O, T> setter, ModelMetadata<? extends O>... metadata) {

            }

            @Override
            public <O extends Model<O>> void hasMany(String foreignColumn, ModelMetadata<O> metadata, Getter<HasMany<O>, T> getter, Setter<HasMany<O>, T> setter) {

            }

            @Override
            public <O extends Model<O>, H extends Model<H>> void hasManyThrough(String throughMyColumn, String throughOtherColumn, ModelMetadata<O> throughMetadata, ModelMetadata<H> hasManyMetadata, Setter<SelectFactory<H>, T> setter) {

            }
        });
        if (result[0] == null) throw new IllegalArgumentException("BelongsTo relationship not found: " + belongsToName);
        return result[0];
    }

    /**
     * Forwards plain and polymorphic belongs-to calls whose name matches. If nothing matches, the
     * callback is never invoked and no exception is thrown.
     */
    public void belongsToNamed(String belongsToName, BelongsToRelationships<T> belongsToRelationships) {
        relationshipDefinition.define(new Relationships<T>() {
            @Override
            public <O extends Model<O>> void belongsTo(String name, String column, ModelMetadata<O> metadata, Getter<O, T> getter, Setter<O, T> setter) {
                if (name.equals(belongsToName)) belongsToRelationships.belongsTo(name, column, metadata, getter, setter);
            }

            @Override
            public <O extends Model<O>> void polymorphicBelongsTo(String name, String column, String typeColumn, Getter<O, T> getter, Setter<O, T> setter, ModelMetadata<? extends O>... metadata) {
                if (name.equals(belongsToName)) belongsToRelationships.polymorphicBelongsTo(name, column, typeColumn, getter, setter, metadata);
            }

            @Override
            public <O extends Model<O>> void hasMany(String foreignColumn, ModelMetadata<O> metadata, Getter<HasMany<O>, T> getter, Setter<HasMany<O>, T> setter) {

            }

            @Override
            public <O extends Model<O>, H extends Model<H>> void hasManyThrough(String throughMyColumn, String throughOtherColumn, ModelMetadata<O> throughMetadata, ModelMetadata<H> hasManyMetadata, Setter<SelectFactory<H>, T> setter) {

            }
        });
    }

    /**
     * the table name associated with this ModelMetadata object
     * @return String the name of the table
     */
    public abstract String table();

    /**
     * the read mapper for this ModelMetadata object
     * @return ReadMapper<T>
     */
    public abstract ReadMapper<T> readMapper(String prefix);

    /**
     * the write mapper for this ModelMetadata object
     * @return WriteMapper<T>
     */
    public abstract WriteMapper<T> writeMapper();

    /**
     * the columns for this ModelMetadata object
     * @return String[]
     */
    public abstract String[] columns();

    /**
     * create a new instance of the object associated with this ModelMetadata object
     * @return T the new instance
     */
    public abstract T create();

    /**
     * get the fully qualified (prefixed with the table name)
     * namespaced name for this column
     * @param columnName name of the column
     * @return the SQLite alias in the form of "TABLE_NAME_COLUMN_NAME"
     */
    public String columnAlias(String columnName) {
        // Example: table "USER", column "NAME" gives "USER_NAME".
        return columnAlias(table(), columnName);
    }

    /**
     * get the fully qualified (i.e. namespaced) column aliases
     * for the attributes of this model, joined with ", "
     * @return String
     */
    public String selectAliasesAsString() {
        return selectAliasesAsString(table(), columns());
    }

    /***
     * get the alias applied to a column in a SQLite query string
     * @param columnName the name of the column
     * @return named alias for use in a SQLite query
     */
    public String selectAlias(String columnName) {
        return selectAlias(table(), columnName);
    }

    /**
     * get the alias applied to a column in a SQLite query string
     * @param table name of the table
     * @param columnName the name of the column
     * @return named alias for use in a SQLite query
     */
    public static String selectAlias(String table, String columnName) {
        String selectAlias;
        HashMap<String, String> tableCache = selectAliasesCache.get(table);
        // The first alias computed for a table and column is returned on every later call.
        if (tableCache != null && tableCache.containsKey(columnName)) {
            selectAlias = tableCache.get(columnName);
        } else {
            if (tableCache == null) {
                tableCache = new HashMap<>();
                selectAliasesCache.put(table, tableCache);
            }
            // Example: ("USER", "NAME") gives "USER.NAME AS USER_NAME".
            selectAlias = table + "." + columnName + " AS " + columnAlias(table, columnName);
            tableCache.put(columnName, selectAlias);
        }
        return selectAlias;
    }

    /**
     * get an array of the fully qualified (i.e. namespaced)
     * column aliases for the specified table
     * @param table name of the table
     * @return String array of namespaced column names
     */
    public static String[] selectAliases(String table, String[] columns) {
        String selectAliases[];
        // The same array instance is returned on every call, so callers must not modify its
        // elements.
        if (selectAliasesCacheForTables.containsKey(table)) {
            selectAliases = selectAliasesCacheForTables.get(table);
        } else {
            selectAliases = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                selectAliases[i] = selectAlias(table, columns[i]);
            }
            selectAliasesCacheForTables.put(table, selectAliases);
        }
        return selectAliases;
    }

    /**
     * get an array of the namespaced aliases for the
     * names of the attributes for this model
     * @return String[]
     */
    public String[] selectAliases() {
        return selectAliases(table(), columns());
    }

    /**
     * get the fully qualified (i.e. namespaced) column aliases
     * for the specified table, joined with ", "
     * @param table name of the table
     * @return String of namespaced column names
     */
    public static String selectAliasesAsString(String table, String[] columns) {
        String selectAliases[] = selectAliases(table, columns);
        // Example: USER with {"ID", "NAME"} gives "USER.ID AS USER_ID, USER.NAME AS USER_NAME". An
        // empty columns array gives "".
        return StringUtils.join(selectAliases, ", ");
    }

    /**
     * get the fully qualified (prefixed with the table name)
     * namespaced name for the given column in the given table
     * @param table name of the table
     * @param columnName name of the column
     * @return the SQLite alias in the form of "TABLE_NAME_COLUMN_NAME"
     */
    public static String columnAlias(String table, String columnName) {
        String alias;
        HashMap<String, String> tableCache = columnAliasCache.get(table);
        if (tableCache != null && tableCache.containsKey(columnName)) {
            alias = tableCache.get(columnName);
        } else {
            if (tableCache == null) {
                tableCache = new HashMap<>();
                columnAliasCache.put(table, tableCache);
            }
            // No case change or escaping is applied, so the alias uses the table and column names
            // exactly as given.
            alias = table + "_" + columnName;
            tableCache.put(columnName, alias);
        }
        return alias;
    }
}
