/*
 * Keeps block relations between users in step between the remote user API and the local database.
 * Each per-user method calls the API, mirrors a successful answer into the blocked-user DAO, and
 * forwards the outcome through a new PublishSubject. A PublishSubject replays nothing, so a
 * subscriber sees only what is emitted after it subscribes. Loading the full list returns the
 * local query at once, while a server fetch started alongside it replaces the current user's
 * blocked list and saves it in the background.
 */
package com.syrenor.spray.business.sync;

import com.annimon.stream.Stream;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.sqlite.HasManyList;
import com.syrenor.spray.sqlite.daos.BlockedUserDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.BlockedUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class BlockedUserSync extends Sync {

    private BlockedUserDao blockedUserDao;
    private UserApi userApi;
    UserDao userDao;

    @Inject
    public BlockedUserSync(BlockedUserDao blockedUserDao, UserApi userApi, UserDao userDao){
        this.blockedUserDao = blockedUserDao;
        this.userApi = userApi;
        this.userDao = userDao;
    }

    /**
     * The server's answer is written locally either way, so a stale local row is removed when the
     * server says false.
     */
    public Observable<Boolean> isUserBlocked(User user, User currentUser){
        PublishSubject<Boolean> subject = PublishSubject.create();
        userApi.isUserBlocked(user.getServerId()).subscribe(new OnNextSubscriber<Boolean>(){
            @Override
            public void next(Boolean aBoolean) {
                if(aBoolean){
                    blockedUserDao.blockUser(user, currentUser);
                }else{
                    blockedUserDao.unBlockUser(user, currentUser);
                }

                subject.onNext(aBoolean);
            }

            @Override
            public void error(Throwable throwable){
                // The base handling runs first, then the failure reaches the subject; the local
                // table is left as it was.
                super.error(throwable);
                subject.onError(throwable);
            }
        });

        return subject;
    }

    public Observable<Void> blockUser(User user, User currentUser){
        PublishSubject<Void> subject = PublishSubject.create();
        userApi.blockUser(user).subscribe(new OnNextSubscriber<Void>(){
            @Override
            public void next(Void aVoid) {
                // The local row is written only after the server has confirmed, so a failed call
                // leaves local state unchanged.
                blockedUserDao.blockUser(user, currentUser);
                subject.onNext(null);
            }

            @Override
            public void error(Throwable throwable){
                super.error(throwable);
                subject.onError(throwable);
            }
        });

        return subject;
    }

    public Observable<Void> unBlockUser(User user, User currentUser){
        PublishSubject<Void> subject = PublishSubject.create();
        userApi.unBlockUser(user).subscribe(new OnNextSubscriber<Void>(){
            @Override
            public void next(Void aVoid) {
                blockedUserDao.unBlockUser(user, currentUser);
                subject.onNext(null);
            }

            @Override
            public void error(Throwable throwable){
                super.error(throwable);
                subject.onError(throwable);
            }
        });

        return subject;
    }

    /**
     * The observable returned comes from the DAO, not from the server call; there is no error
     * override, so a failed fetch goes to the default handling and keeps the stored list.
     */
    public Observable<List<User>> loadAllBlockedUsers(User currentUser){
        userApi.loadBlockedUsers().subscribe(new OnNextSubscriber<List<User>>(){
            @Override
            public void next(List<User> users) {
                // A null list keeps the stored blocks, while an empty list replaces them with an
                // empty one.
                if(users != null){
                    // Each returned user becomes one BlockedUser with currentUser as blocker, so
                    // two users give two rows, both blocked by currentUser.
                    currentUser.setBlockedUsers(Stream.of(users).map(user -> {
                        BlockedUser blockedUser = new BlockedUser();
                        blockedUser.setBlocked(user);
                        blockedUser.setBlocker(currentUser);
                        return blockedUser;
                    }).collect(HasManyList.<BlockedUser>collector()));
                    userDao.saveInBackground(currentUser);
                }
            }
        });

        return userDao.loadBlockedUsers(currentUser);
    }
}
