/*
 * Brings an on-device Realm database schema up to version 8 by editing raw tables and columns.
 * execute starts from the stored version, and each block moves the schema one step forward.
 * Because the blocks fall through, an old database runs every later step in order. Before version
 * 4, tables whose column count looks wrong are emptied of columns and rebuilt. Later steps add
 * columns only when the count matches the previous shape, so a table that already has them is left
 * alone. migrateToVersionEight then sets primary keys and column nullability through two helpers
 * that look up columns by name.
 */
package com.syrenor.spray.realm.migrations;

import android.util.Log;

import com.syrenor.spray.realm.dao.SprayTimeDao;
import com.syrenor.spray.realm.models.BlockedUser;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.realm.models.DeletedRoom;
import com.syrenor.spray.realm.models.ForwardedSpray;
import com.syrenor.spray.realm.models.HiddenRoom;
import com.syrenor.spray.realm.models.Like;
import com.syrenor.spray.realm.models.NotificationItem;
import com.syrenor.spray.realm.models.RoomReadIndicator;
import com.syrenor.spray.realm.models.SprayTime;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

public class Migration implements RealmMigration {

    /**
     * Returns the version reached, so an input of 7 or lower ends at 8 and a higher input comes
     * back unchanged.
     */
    @Override
    public long execute(Realm realm, long version) {
        // Covers every version from 0 to 3 in one step.
        if(version < 4) {
            Table table = realm.getTable(BlockedUser.class);
            long max = table.getColumnCount();
            // unexpected schema: drop every column so the table is rebuilt below
            if(max > 2) {
                // Removes columns from the last index down so the indices still to be removed stay
                // valid; with max 4 it removes 3, 2, 1, then 0.
                for(int x = 0; x < max; x++) {
                    table.removeColumn(max-x-1);
                }
            }
            max = table.getColumnCount();
            // Only a table with no columns gets rebuilt; one with one or two columns is kept as it
            // is.
            if(max == 0) {
                table.addColumn(ColumnType.STRING, "id");
                table.addColumn(ColumnType.STRING, "blockedUserId");
            }
            // Logs the resulting column names and types to help diagnose an upgraded install.
            for(int x  = 0; x < table.getColumnCount(); x++)
                Log.w("SPRAY","blockedTable "+table.getColumnName(x)+" "+table.getColumnType(x));

            table = realm.getTable(NotificationItem.class);
            max = table.getColumnCount();
            // More than three columns counts as an unexpected notification schema and triggers a
            // full rebuild.
            if(max > 3) {
                for(int x = 0; x < max; x++) {
                    table.removeColumn(max-x-1);
                }
            }
            max = table.getColumnCount();
            if(max == 0) {
                table.addColumn(ColumnType.STRING, "notificationText");
                table.addColumn(ColumnType.STRING, "notificationTag");
                table.addColumn(ColumnType.INTEGER, "notificationType");
            }
            for(int x  = 0; x < table.getColumnCount(); x++)
                Log.w("SPRAY","notificationTable "+table.getColumnName(x)+" "+table.getColumnType(x));

            table = realm.getTable(SprayTime.class);
            max = table.getColumnCount();
            // Adds the flag only to a table with exactly two columns, so a table that already has
            // it is untouched.
            if(max == 2) {
                table.addColumn(ColumnType.BOOLEAN, "isInteraction");
            }

            // Assigned rather than incremented because this block stands for several older
            // versions at once.
            version = 4;
        }
        if (version == 4) {

            Table table = realm.getTable(Like.class);
            long max = table.getColumnCount();
            if(max > 3) {
                for(int x = 0; x < max; x++) {
                    table.removeColumn(max -x-1) ;
                }
            }
            max = table.getColumnCount();
            if(max == 0) {
                table.addColumn(ColumnType.STRING, "id");
                // The key and search index are set on id right after it is created, before the
                // other columns exist.
                table.setPrimaryKey("id");
                table.addSearchIndex(table.getColumnIndex("id"));
                table.addColumn(ColumnType.STRING, "roomId");
                table.addColumn(ColumnType.STRING, "userId");
            }

            table = realm.getTable(ForwardedSpray.class);
            max = table.getColumnCount();
            if(max > 3) {
                for(int x = 0; x < max; x++) {
                    table.removeColumn(max -x-1) ;
                }
            }
            max = table.getColumnCount();
            if(max == 0) {
                table.addColumn(ColumnType.STRING, "id");
                table.setPrimaryKey("id");
                table.addSearchIndex(table.getColumnIndex("id"));
                table.addColumn(ColumnType.STRING, "roomId");
                table.addColumn(ColumnType.STRING, "userId");
            }
            version++;
        }
        if (version == 5) {
            Table table = realm.getTable(NotificationItem.class);
            long max = table.getColumnCount();
            // Adds notificationExtra only while the table has just its three base columns.
            if(max == 3) {
                table.addColumn(ColumnType.STRING, "notificationExtra");
            }

            version++;
        }

        if (version == 6) {
            Table table = realm.getTable(SprayTime.class);
            long max = table.getColumnCount();
            // Expects the three columns present after the earlier steps; any other count skips
            // adding the open-time columns.
            if(max == 3) {
                table.addColumn(ColumnType.INTEGER,  SprayTimeDao.FIRST_OPEN);
                table.addColumn(ColumnType.INTEGER,  SprayTimeDao.SECOND_OPEN);
            }

            table = realm.getTable(HiddenRoom.class);
            max = table.getColumnCount();
            // HiddenRoom and DeletedRoom tables are created only when they are still empty.
            if(max == 0) {
                table.addColumn(ColumnType.STRING, "id");
                table.addColumn(ColumnType.INTEGER, "updatedAt");
            }

            table = realm.getTable(DeletedRoom.class);
            max = table.getColumnCount();
            if(max == 0) {
                table.addColumn(ColumnType.STRING, "id");
            }

            table = realm.getTable(NotificationItem.class);
            max = table.getColumnCount();
            // Repeats the version 5 addition; the count check prevents a duplicate column when
            // that step already ran.
            if(max == 3) {
                table.addColumn(ColumnType.STRING, "notificationExtra");
            }
            version++;
        }

        if (version == 7) {
            migrateToVersionEight(realm);
            version++;
        }
        return version;
    }

    /**
     * Relaxes the notification text columns to nullable and makes id and reference columns
     * non-null. It also sets primary keys on ForwardedSpray, Like and RoomReadIndicator, and
     * creates ContactUser's id column only if that table is empty.
     */
    private void migrateToVersionEight(Realm realm) {
        Table table = realm.getTable(NotificationItem.class);
        convertToNullable(table, "notificationText");
        convertToNullable(table, "notificationTag");
        convertToNullable(table, "notificationExtra");

        table = realm.getTable(BlockedUser.class);
        convertToNotNullable(table, "id");
        convertToNotNullable(table, "blockedUserId");

        table = realm.getTable(DeletedRoom.class);
        convertToNotNullable(table, "id");

        table = realm.getTable(ForwardedSpray.class);
        table.setPrimaryKey("id");
        convertToNotNullable(table, "id");
        convertToNullable(table, "roomId");
        convertToNullable(table, "userId");

        table = realm.getTable(HiddenRoom.class);
        convertToNotNullable(table, "id");

        table = realm.getTable(Like.class);
        table.setPrimaryKey("id");
        convertToNotNullable(table, "id");
        convertToNotNullable(table, "roomId");
        convertToNotNullable(table, "userId");

        table = realm.getTable(RoomReadIndicator.class);
        table.setPrimaryKey("roomId");
        convertToNotNullable(table, "roomId");
        convertToNotNullable(table, "messageId");

        table = realm.getTable(SprayTime.class);
        // Matches the @Required annotation on SprayTime.objectId.
        convertToNotNullable(table, "objectId");

        table = realm.getTable(ContactUser.class);
        if(table.getColumnCount() == 0){
            table.addColumn(ColumnType.STRING, "id");
        }
    }

    /**
     * Both helpers resolve the column name to its index at each call, so they stay correct after
     * columns are added or removed.
     */
    private void convertToNullable(Table table, String colName) {
        table.convertColumnToNullable(table.getColumnIndex(colName));
    }

    private void convertToNotNullable(Table table, String colName) {
        table.convertColumnToNotNullable(table.getColumnIndex(colName));
    }
}
