/*
 * In-memory stand-in for Realm 0.8x (io.realm.internal.Table): the schema of one model class as
 * an ordered list of columns (name, type, nullable, indexed) and an optional primary key.
 * Columns are addressed by index; a name not found gives -1.
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private final List<Column> columns = new ArrayList<>();
    private String primaryKey;

    private static class Column {
        final String name;
        final ColumnType type;
        boolean nullable;
        boolean indexed;

        Column(String name, ColumnType type) {
            this.name = name;
            this.type = type;
        }
    }

    public long getColumnCount() {
        return columns.size();
    }

    public long addColumn(ColumnType type, String name) {
        columns.add(new Column(name, type));
        return columns.size() - 1;
    }

    public void removeColumn(long columnIndex) {
        columns.remove((int) columnIndex);
    }

    public String getColumnName(long columnIndex) {
        return columns.get((int) columnIndex).name;
    }

    public ColumnType getColumnType(long columnIndex) {
        return columns.get((int) columnIndex).type;
    }

    public long getColumnIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the primary key column, or -1 when there is none.
     */
    public long getPrimaryKey() {
        return primaryKey == null ? -1 : getColumnIndex(primaryKey);
    }

    public void setPrimaryKey(String columnName) {
        primaryKey = columnName;
    }

    public void addSearchIndex(long columnIndex) {
        columns.get((int) columnIndex).indexed = true;
    }

    public void convertColumnToNullable(long columnIndex) {
        columns.get((int) columnIndex).nullable = true;
    }

    public void convertColumnToNotNullable(long columnIndex) {
        columns.get((int) columnIndex).nullable = false;
    }
}
