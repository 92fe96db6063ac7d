/*
 * Keeps schema steps in version order, the entry at index i moving the database from version i to
 * i+1.
 */
package com.syrenor.spray.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.syrenor.spray.sqlite.migrations.Migration1;

import java.util.ArrayList;
import java.util.List;

public class Migrations {
    private List<Migration> migrations;

    {
        migrations = new ArrayList<>();
        migrations.add(new Migration1());
    }

    public void migrateUp(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrading from 0 to 1 runs index 0 only; a newVersion above the list size throws
        // IndexOutOfBoundsException.
        for (int i = oldVersion; i < newVersion; i++) {
            migrations.get(i).up(database);
        }
    }

    public void migrateDown(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Undoes the steps in reverse, so going from 2 to 0 runs index 1, then index 0.
        for (int i = oldVersion - 1; i >= newVersion; i--) {
            migrations.get(i).down(database);
        }
    }
}
