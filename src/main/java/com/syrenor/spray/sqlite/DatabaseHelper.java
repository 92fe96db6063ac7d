/*
 * Opens the SQLite database and builds or changes its schema by passing each version change to a
 * Migrations instance, so the create, upgrade and downgrade callbacks all run one ordered
 * migration list.
 */
package com.syrenor.spray.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.inject.Inject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so Migrations
     * needs one step for each version up to this value.
     */
    private static final int CURRENT_VERSION = 1;
    private static final String DATABASE_NAME = "spray";

    private Migrations migrations;

    @Inject
    public DatabaseHelper(Context context, Migrations migrations) {
        super(context, DATABASE_NAME, null, CURRENT_VERSION);
        this.migrations = migrations;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i("SPRAY", "Creating database");
        // A new database is treated as version 0 and brought to version 1 by running the first
        // migration.
        onUpgrade(database, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i("SPRAY", "Migrating up from " + oldVersion + " to " + newVersion);
        migrations.migrateUp(database, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database,
                            int oldVersion,
                            int newVersion) {
        Log.i("SPRAY", "Migrating down from " + oldVersion + " to " + newVersion);
        migrations.migrateDown(database, oldVersion, newVersion);
    }

    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
