/*
 * Guice configuration for the SQLite layer. It binds the database helper and migrations as
 * singletons, binds the writer and every DAO, and provides one eagerly created BriteDatabase. The
 * BriteDatabase provider needs the DatabaseHelper injected, and each DAO receives the shared
 * BriteDatabase and ModelWriter through its injected constructor.
 */
package com.syrenor.spray.sqlite;

import com.syrenor.spray.sqlite.daos.BlockedUserDao;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.daos.ChatUserDao;
import com.syrenor.spray.sqlite.daos.FollowedUserDao;
import com.syrenor.spray.sqlite.daos.InterestDao;
import com.syrenor.spray.sqlite.daos.LocationDao;
import com.syrenor.spray.sqlite.daos.MessageDao;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.daos.SprayInteractionDao;
import com.syrenor.spray.sqlite.daos.SprayUserDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

public class SqliteModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(DatabaseHelper.class).in(Singleton.class);
        bind(Migrations.class).in(Singleton.class);
        // As an eager singleton, the database is built when the injector is created, not on first
        // use, so schema setup runs at startup.
        bind(BriteDatabase.class).toProvider(BriteDatabaseProvider.class).asEagerSingleton();

        bind(ModelWriter.class);

        bind(UserDao.class);
        bind(SprayDao.class);
        bind(SprayUserDao.class);
        bind(MessageDao.class);
        bind(ChatDao.class);
        bind(InterestDao.class);
        bind(LocationDao.class);
        bind(FollowedUserDao.class);
        bind(SprayInteractionDao.class);
        bind(ChatUserDao.class);
        bind(BlockedUserDao.class);
    }

    /**
     * Wraps the singleton helper in sqlbrite so that queries emit again when tables change, with
     * database work scheduled on the io scheduler.
     */
    public static class BriteDatabaseProvider implements Provider<BriteDatabase> {
        private DatabaseHelper databaseHelper;

        @Inject
        public BriteDatabaseProvider(DatabaseHelper databaseHelper) {
            this.databaseHelper = databaseHelper;
        }

        @Override
        public BriteDatabase get() {
            // Opening and immediately closing the database makes the open helper run any pending
            // create or upgrade before the database is wrapped.
            databaseHelper.getReadableDatabase().close();
            SqlBrite sqlBrite = SqlBrite.create();
            return sqlBrite.wrapDatabaseHelper(databaseHelper, Schedulers.io());
        }
    }
}
