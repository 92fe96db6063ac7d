/*
 * Guice module that registers the Realm data layer, the provider that hands out Realm instances
 * and the DAOs built on it, so other classes can receive them through @Inject constructors.
 */
package com.syrenor.spray.realm;

import com.syrenor.spray.realm.dao.BlockedUserDao;
import com.syrenor.spray.realm.dao.ContactUserDao;
import com.syrenor.spray.realm.dao.DeletedRoomDao;
import com.syrenor.spray.realm.dao.ForwardedSprayDao;
import com.syrenor.spray.realm.dao.HiddenRoomDao;
import com.syrenor.spray.realm.dao.LikeDao;
import com.syrenor.spray.realm.dao.NotificationDao;
import com.syrenor.spray.realm.dao.RoomReadIndicatorDao;
import com.syrenor.spray.realm.dao.SprayTimeDao;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class RealmModule extends AbstractModule{
    @Override
    protected void configure() {
        // Bound with no scope, so Guice builds a new RealmProvider for each injection point; it
        // has no fields, so this costs little.
        bind(RealmProvider.class);
        // Singleton scope gives one instance of each DAO per injector, shared by every class that
        // injects it.
        bind(SprayTimeDao.class).in(Singleton.class);
        bind(RoomReadIndicatorDao.class).in(Singleton.class);
        bind(BlockedUserDao.class).in(Singleton.class);
        bind(NotificationDao.class).in(Singleton.class);
        bind(LikeDao.class).in(Singleton.class);
        bind(ForwardedSprayDao.class).in(Singleton.class);
        bind(DeletedRoomDao.class).in(Singleton.class);
        bind(HiddenRoomDao.class).in(Singleton.class);
        bind(ContactUserDao.class).in(Singleton.class);
    }
}
