/*
 * Builds the version-one SQLite schema as SQL strings and runs them in up: twelve CREATE TABLE
 * statements, then six two-column unique indexes. down drops the same twelve tables. Static
 * helpers assemble column and constraint fragments. Every fragment except the last ends in ", ",
 * and the last uses a no-comma variant, so each statement closes with ")" and no stray separator.
 * The indexes are created only after all tables exist, because each CREATE INDEX names a table
 * created earlier in up.
 */
package com.syrenor.spray.sqlite.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.syrenor.spray.sqlite.Migration;

public class Migration1 extends Migration {

	/**
	 * id is the primary key of every table here and the column each FOREIGN KEY clause references.
	 * The four SERVER_* names begin the sprays, users, messages, locations and interests tables,
	 * and the same names are spelled out in chats. A UNIQUE column such as SERVER_ID still lets
	 * several rows hold NULL in SQLite.
	 */
	private static final String id = "ID";
	private static final String serverId = "SERVER_ID";
	private static final String serverPartDown = "SERVER_PARTIALLY_DOWNLOADED";
	private static final String serverCreatedAt = "SERVER_CREATED_AT";
	private static final String serverUpdatedAt = "SERVER_UPDATED_AT";

	/**
	 * Returns one column definition followed by a separator: c("RANGE", "INTEGER") gives "RANGE
	 * INTEGER, ". Use cNoComma for the last item in a list.
	 */
	private static String c(String columnName, String type) {
		return cNoComma(columnName, type) + ", ";
	}

	private static String cNoComma(String columnName, String type) {
		return columnName + " " + type;
	}

	/**
	 * Produces a table constraint that points foreignKey at the ID column of table:
	 * foreignKey("SENDER_ID", "users") gives " FOREIGN KEY  (SENDER_ID)  REFERENCES  users(ID), ".
	 * SQL requires table constraints after all column definitions, so each CREATE statement lists
	 * them last.
	 */
	private static String foreignKey(String foreignKey, String table) {
		return noCommaForeignKey(foreignKey, table) + ", ";
	}

	private static String noCommaForeignKey(String foreignKey, String table) {
		return " FOREIGN KEY  (" + foreignKey + ")  REFERENCES  " + table
				+ "(" + id + ")";
	}

    /**
     * Builds a statement such as "CREATE UNIQUE INDEX INDEX_SPRAY_USER ON spray_users (SPRAY_ID,
     * USER_ID);". Once it exists, inserting a second row with the same pair of values fails with a
     * constraint error.
     */
    private static String createUniqueIndex(String indexName, String tableName, String column1, String column2) {
        return "CREATE UNIQUE INDEX " + indexName +
                " ON " + tableName +
                " ("
                + column1 + ", "
                + column2
                + ");";
    }

	/**
	 * The list ends with noCommaForeignKey so nothing precedes ")" but the constraint. A new
	 * column must go before the first foreign key. Appending anything after the last constraint
	 * also means switching it to foreignKey.
	 */
	private static final String CREATE_SPRAYS = "CREATE TABLE sprays("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ serverId
			+ " VARCHAR(10) UNIQUE, "
			+ serverPartDown
			+ " BOOLEAN, "
			+ serverCreatedAt
			+ " INTEGER, "
			+ serverUpdatedAt
			+ " INTEGER, "
			+ c("LAST_MESSAGE_ID", "INTEGER")
			+ c("SENDER_ID", "INTEGER")
			+ c("CREATOR_ID", "INTEGER")
			+ c("SEND_DATE", "INTEGER")
			+ c("NUMBER_OF_PEOPLE_IN_RANGE", "INTEGER")
			+ c("SPRAY_MESSAGE_ID", "INTEGER")
            + c("RANGE", "INTEGER")
            + c("IS_RANGE_MAX", "BOOLEAN")
            + c("IS_HIDDEN_IN_PROFILE", "BOOLEAN")
            + c("TWEET_ID", "TEXT")
            + c("APP_LINK", "TEXT")
            + c("LAST_MESSAGE_2_ID", "INTEGER")
            + c("NUMBER_OF_PEOPLE_JOINED", "INTEGER")
            + c("LOCATION_ID", "INTEGER")
            + c("RECEIVED_AT", "INTEGER")
			+ foreignKey("SPRAY_MESSAGE_ID", "messages")
            + foreignKey("LAST_MESSAGE_2_ID", "messages")
			+ noCommaForeignKey("LOCATION_ID", "locations") + ");";

    /**
     * SPRAY_ID and USER_ID reference sprays and users. The unique index created in up allows only
     * one interaction row per spray and user pair.
     */
    private static final String CREATE_SPRAY_INTERACTIONS = "CREATE TABLE spray_interactions("
            + id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + c("SPRAY_ID", "INTEGER")
            + c("USER_ID", "INTEGER")
            + c("FIRST_OPEN", "INTEGER")
            + c("SECOND_OPEN", "INTEGER")
            + c("LIKED", "BOOLEAN")
            + c("DELETED", "BOOLEAN")
            + c("INTERACTED", "BOOLEAN")
            + foreignKey("USER_ID", "users")
            + noCommaForeignKey("SPRAY_ID", "sprays") + ");";

	/**
	 * Of all these columns, only LAST_LOCATION_ID carries a foreign key, to locations(ID).
	 */
	private static final String CREATE_USERS = "CREATE TABLE users("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ serverId
			+ " VARCHAR(10) UNIQUE, "
			+ serverPartDown
			+ " BOOLEAN, "
			+ serverCreatedAt
			+ " INTEGER, "
			+ serverUpdatedAt
			+ " INTEGER, "
			+ c("DISPLAY_NAME", "TEXT")
			+ c("COUNTRY_CODE", "TEXT")
			+ c("COUNTRY_SYMBOL", "TEXT")
			+ c("ABOUT", "TEXT")
			+ c("IMAGE", "TEXT")
            + c("IMAGE_THUMBNAIL", "TEXT")
            + c("LAST_LOCATION_ID", "INTEGER")
            + c("IS_NOTIFICATION_ENABLE", "BOOLEAN")
            + c("IS_NOTIFICATION_VIBRATE", "BOOLEAN")
            + c("IS_NOTIFICATION_SOUND", "BOOLEAN")
            + c("IS_NOTIFICATION_MESSAGE_PREVIEW", "BOOLEAN")
            + c("RANGE_OUTGOING", "INTEGER")
            + c("RANGE_INCOMING", "INTEGER")
            + c("IS_RANGE_OUTGOING_MAX", "BOOLEAN")
            + c("IS_RANGE_INCOMING_MAX", "BOOLEAN")
            + c("IS_DISABLED", "BOOLEAN")
            + c("NUMBER_OF_FOLLOWERS", "INTEGER")
            + c("NUMBER_OF_FOLLOWING", "INTEGER")
            + c("IS_VERIFIED", "BOOLEAN")
            + c("GENDER", "TEXT")
            + c("FACEBOOK_ID", "TEXT")
            + c("TWITTER_ID", "TEXT")
            + c("EMAIL_ADDRESS", "TEXT")
            + c("PHONE_NUMBER", "TEXT")
            + c("AUTH_TYPE", "TEXT")
            + c("PROFILE_TYPE", "INTEGER")
			+ noCommaForeignKey("LAST_LOCATION_ID", "locations") + ");";

	private static final String CREATE_MESSAGES = "CREATE TABLE messages("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ serverId
			+ " VARCHAR(10) UNIQUE, "
			+ serverPartDown
			+ " BOOLEAN, "
			+ serverCreatedAt
			+ " INTEGER, "
			+ serverUpdatedAt
			+ " INTEGER, "
			+ c("TEXT", "TEXT")
			+ c("SENDER_ID", "INTEGER")
			+ c("ROOM_ID", "INTEGER")
			+ c("ROOM_TYPE", "TEXT")
			+ c("MEDIA_TYPE", "INTEGER")
			+ c("LOCATION_ID", "INTEGER")
			+ c("SEND_DATE", "INTEGER")
			+ c("LOCAL_IDENTIFIER", "TEXT")
			+ c("ATTACHMENT", "TEXT")
			+ c("ATTACHMENT_THUMBNAIL", "TEXT")
			+ c("IS_SPRAY_MESSAGE", "BOOLEAN")
            + c("MEDIA_SIZE", "TEXT")
            + c("MEDIA_COLOR", "TEXT")
			+ foreignKey("SENDER_ID", "users")
			+ noCommaForeignKey("LOCATION_ID", "locations") + ");";

	private static final String CREATE_LOCATIONS = "CREATE TABLE locations("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ serverId
			+ " VARCHAR(10) UNIQUE, "
			+ serverPartDown
			+ " BOOLEAN, "
			+ serverCreatedAt
			+ " INTEGER, "
			+ serverUpdatedAt
			+ " INTEGER, "
			+ c("STREET", "TEXT")
			+ c("CITY", "TEXT")
			+ c("LATITUDE", "DOUBLE")
			+ c("LONGITUDE", "DOUBLE")
			+ c("SEND_DATE", "INTEGER")
			+ c("USER_ID", "INTEGER")
			+ noCommaForeignKey("USER_ID", "users") + ");";

	/**
	 * This table, chat_users, blocked_users, followed_users and user_interests pair two ids and
	 * declare no FOREIGN KEY clauses. Each pair is kept unique only by the indexes made at the end
	 * of up.
	 */
	private static final String CREATE_SPRAY_USERS = "CREATE TABLE spray_users("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ c("SPRAY_ID", "INTEGER") + cNoComma("USER_ID", "INTEGER") + ");";

	private static final String CREATE_CHAT_USERS = "CREATE TABLE chat_users("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ c("CHAT_ID", "INTEGER") + cNoComma("USER_ID", "INTEGER") + ");";

	private static final String CREATE_BLOCKED_USERS = "CREATE TABLE blocked_users("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ c("USER_ID", "INTEGER")
			+ cNoComma("BLOCKED_USER_ID", "INTEGER") + ");";

	private static final String CREATE_FOLLOWED_USERS = "CREATE TABLE followed_users("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ c("USER_ID", "INTEGER")
			+ cNoComma("FOLLOWED_USER_ID", "INTEGER") + ");";

	private static final String CREATE_INTERESTS = "CREATE TABLE interests("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ serverId
			+ " VARCHAR(10) UNIQUE, "
			+ serverPartDown
			+ " BOOLEAN, "
			+ serverCreatedAt
			+ " INTEGER, "
			+ serverUpdatedAt
			+ " INTEGER, "
			+ c("FACEBOOK_PAGE_ID", "TEXT")
			+ c("TYPE", "TEXT")
			+ c("CATEGORY", "TEXT")
			+ cNoComma("NAME", "TEXT") + ");";

	private static final String CREATE_USER_INTERESTS = "CREATE TABLE user_interests("
			+ id
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ c("USER_ID", "INTEGER")
			+ cNoComma("INTEREST_ID", "INTEGER") + ");";

	@Override
	public void up(SQLiteDatabase db) {
		db.execSQL(CREATE_SPRAYS);
		// chats is written inline rather than through the helpers. Its final column, CHAT_NAME, is
		// the one that Chat.ALL_COLUMNS appends to Room.ALL_COLUMNS.
		db.execSQL("CREATE TABLE chats("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ "SERVER_ID VARCHAR(10) UNIQUE, "
				+ "SERVER_PARTIALLY_DOWNLOADED BOOLEAN, "
				+ "SERVER_CREATED_AT INTEGER, "
				+ "SERVER_UPDATED_AT INTEGER, "
				+ "LAST_MESSAGE_ID INTEGER, "
				+ "SENDER_ID INTEGER, "
				+ "CREATOR_ID INTEGER, "
				+ "SEND_DATE INTEGER, "
				+ "NUMBER_OF_PEOPLE_IN_RANGE INTEGER, "
                + "CHAT_NAME TEXT);");
		db.execSQL(CREATE_USERS);
		db.execSQL(CREATE_MESSAGES);
		db.execSQL(CREATE_LOCATIONS);

		db.execSQL(CREATE_SPRAY_USERS);
		db.execSQL(CREATE_CHAT_USERS);
		db.execSQL(CREATE_BLOCKED_USERS);
		db.execSQL(CREATE_FOLLOWED_USERS);
		db.execSQL(CREATE_INTERESTS);
		db.execSQL(CREATE_USER_INTERESTS);
        db.execSQL(CREATE_SPRAY_INTERACTIONS);

        // These run last because each index names a table created above. Creating an index on a
        // table that does not yet exist fails.
        db.execSQL(createUniqueIndex("INDEX_SPRAY_USER", "spray_users", "SPRAY_ID", "USER_ID"));
        db.execSQL(createUniqueIndex("INDEX_SPRAY_USER_INTERACTION", "spray_interactions", "SPRAY_ID", "USER_ID"));
        db.execSQL(createUniqueIndex("INDEX_CHAT_USER", "chat_users", "CHAT_ID", "USER_ID"));
        db.execSQL(createUniqueIndex("INDEX_BLOCKED_USER", "blocked_users", "USER_ID", "BLOCKED_USER_ID"));
        db.execSQL(createUniqueIndex("INDEX_FOLLOWED_USER", "followed_users", "USER_ID", "FOLLOWED_USER_ID"));
        db.execSQL(createUniqueIndex("INDEX_USER_INTEREST", "user_interests", "USER_ID", "INTEREST_ID"));
	}

	@Override
	public void down(SQLiteDatabase db) {
		// These are plain DROP TABLE statements, so calling down when one of these tables is
		// absent fails at that table and leaves the later ones in place. SQLite drops each table's
		// indexes along with it.
		dropTable(db, "sprays");
		dropTable(db, "chats");
		dropTable(db, "users");
		dropTable(db, "messages");
		dropTable(db, "locations");
		dropTable(db, "spray_users");
		dropTable(db, "chat_users");
		dropTable(db, "blocked_users");
		dropTable(db, "followed_users");
		dropTable(db, "interests");
		dropTable(db, "user_interests");
        dropTable(db, "spray_interactions");
	}

	private void dropTable(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE " + tableName);
	}
}
