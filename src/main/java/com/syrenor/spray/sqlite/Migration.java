/*
 * One reversible schema step: up applies it, down undoes it.
 */
package com.syrenor.spray.sqlite;

import android.database.sqlite.SQLiteDatabase;

public abstract class Migration {
    public abstract void up(SQLiteDatabase database);
    public abstract void down(SQLiteDatabase database);
}
