/*
 * Guice module that installs the SQLite bindings and binds each sync service and the current-user
 * holder as a singleton, so every injection point shares one instance. This matters because
 * SpraySync starts polling in its constructor, so each extra instance would run its own poll and
 * keep its own busy flag.
 */
package com.syrenor.spray.business.sync;

import com.syrenor.spray.sqlite.SqliteModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class SyncModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new SqliteModule());
        bind(SpraySync.class).in(Singleton.class);
        bind(UserSync.class).in(Singleton.class);
        bind(MessageSync.class).in(Singleton.class);
        bind(ChatSync.class).in(Singleton.class);
        bind(InterestSync.class).in(Singleton.class);
        bind(CurrentUser.class).in(Singleton.class);
        bind(LocationSync.class).in(Singleton.class);
        bind(SprayInteractionSync.class).in(Singleton.class);
        bind(FollowUserSync.class).in(Singleton.class);
        bind(BlockedUserSync.class).in(Singleton.class);
    }
}
