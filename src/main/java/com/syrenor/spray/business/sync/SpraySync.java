/*
 * Keeps the local spray table in step with the server and flags the shared busy state while remote
 * work runs. The constructor starts a poll that, while the inherited active flag is true, asks the
 * server for sprays newer than the newest local one. The paged readers return local rows at once
 * and start a background fetch when a page comes back short. Creates and updates go to the server
 * first, and the server's returned spray is saved locally.
 */
package com.syrenor.spray.business.sync;

import com.syrenor.spray.ActionSub;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Tuple;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class SpraySync extends Sync {
    private SprayDao sprayDao;
    private RoomApi roomApi;
    @Inject
    public SpraySync(final SprayDao sprayDao, final RoomApi roomApi, final CurrentUser currentUser) {
        this.sprayDao = sprayDao;
        this.roomApi = roomApi;

        // While active, fetch sprays updated on the server every 5 seconds
        Observable.combineLatest(
                active,
                Observable.interval(5000, TimeUnit.MILLISECONDS),
                Tuple.make()
        )
                .filter(t -> t.getFirst())
                .observeOn(Schedulers.computation())
                .subscribe(new SafeAction<Tuple<Boolean, Long>> (t -> {
                    markAsBusy();
                    // The poll runs on the computation scheduler, and this blocking read holds
                    // that thread until the DAO emits. RxJava's first() throws if the DAO
                    // completes without a value.
                    final Date lastUpdatedAt = sprayDao.newestServerUpdatedAt().toBlocking().first();
                    final User user = currentUser.get().toBlocking().first();
                    // The newest local server timestamp is the lower bound, so each tick asks only
                    // for changes since the last saved batch.
                    roomApi.updatedSpraysForUser(user, lastUpdatedAt)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(
                            new ActionSub<java.lang.Object>(o -> {
                                        sprayDao.save((List<Spray>) o);
                                        markAsNotBusy();
                                    },
                                    throwable -> markAsNotBusy(),
                                    aVoid -> markAsNotBusy())
                    );
                }
        ));
    }

    /**
     * Example: with limit 20, if the local query returns 12 rows, then 12 < 20 and a remote fetch
     * for the same offset and limit starts. The caller still gets those 12 rows at once, and the
     * rows saved later reach it only through a new query. lastOpen is passed to the DAO only, not
     * to the remote call.
     */
    public Observable<List<Spray>> forUser(final User user, final int offset, final int limit, final long lastOpen) {
        return sprayDao.forUser(user, offset, limit, lastOpen)
                .map(sprays -> {
                    if (sprays.size() < limit) {
                        markAsBusy();
                        // This is not chained into the returned stream, so subscribing to forUser
                        // does not wait for the fetch, and any error only clears busy.
                        roomApi.spraysForUser(user, offset, limit)
                                .subscribe(new ActionSub<List<Spray>>(
                                        fetched -> sprayDao.saveInBackground(fetched),
                                        throwable -> markAsNotBusy(),
                                        aVoid -> markAsNotBusy())
                                );
                    }
                    return sprays;
                });
    }

    public Observable<List<Spray>> loadUserSprays(final User user, final int offset, final int limit) {
        return sprayDao.loadUserSprays(user, offset, limit)
                .map(sprays -> {
                    if (sprays.size() < limit) {
                        markAsBusy();
                            // Same short-page refill as forUser, but it uses a different remote
                            // query. The result is saved synchronously on an IO thread instead of
                            // through saveInBackground.
                            Observable<List<Spray>> spraysForUser = roomApi.syreNorRoomsOfUser(user, offset, limit).observeOn(Schedulers.io());
                            spraysForUser.subscribe(new ActionSub<List<Spray>>(
                                    fetched -> {
                                    sprayDao.save(fetched);
                                    },
                                    throwable -> markAsNotBusy(),
                                    aVoid -> markAsNotBusy())
                            );
                    }
                    return sprays;
                });
    }

    public Observable<Spray> createSpray(final Spray sprayParam, final Message messageParam, final List<User> usersInRangeParam) {
        // A PublishSubject does not replay values, so a spray emitted before the caller subscribes
        // is lost to that caller.
        final PublishSubject<Spray> subject = PublishSubject.create();
        final Observable<Spray> sprayObservable = roomApi.createSpray(
                usersInRangeParam,
                sprayParam,
                messageParam
        );

        // The remote create starts here, eagerly, even if no one ever subscribes to the returned
        // observable.
        sprayObservable
                .observeOn(Schedulers.io())
                .subscribe(new OnNextSubscriber<Spray>() {
                @Override
                public void next(final Spray spray) {
                    // The spray is saved before it is emitted, so subscribers can read it back
                    // from the DAO right away.
                    sprayDao.save(new Spray[]{spray});
                    subject.onNext(spray);
                }

                @Override
                public void error(final Throwable t) {
                    super.error(t);
                    subject.onError(t);
                }
            }
        );
        return subject;
    }

    /**
     * Only the remote observable is returned, and no local record is changed here.
     */
    public Observable<Void> setRoomAsHide(final Spray spray) {
        return roomApi
                .markSprayAsHidden(spray);
    }

    public void updateSpray(final Spray spray) {
        roomApi.update(spray)
                .observeOn(Schedulers.io())
                .subscribe(new SafeAction<Room>(o -> {
                    // The server's response replaces the local copy, so values set by the server
                    // win over the ones that were sent.
                    sprayDao.save(new Spray[]{(Spray) o});
                }));
    }
}
