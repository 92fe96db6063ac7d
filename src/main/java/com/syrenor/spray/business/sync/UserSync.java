/*
 * Loads users by reading the local store and calling the server API side by side, keeping local
 * tables updated with what the server returns. Server calls are subscribed on the spot, and their
 * results are handled on the io scheduler, where they are written through the DAOs. Some methods
 * hand back the local read, one hands back the API stream itself, and two hand back a subject fed
 * by that background work. The busy flag from Sync is set before a single-user fetch and cleared
 * when the followings or single-user call ends.
 */
package com.syrenor.spray.business.sync;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.ActionSub;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.sqlite.daos.FollowedUserDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.FollowedUser;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.SyncedModel;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;

public class UserSync extends Sync {

  private UserDao userDao;
  private UserApi userApi;
  private FollowedUserDao followedUserDao;

  @Inject
  public UserSync(UserDao userDao, UserApi userApi, FollowedUserDao followedUserDao) {
    this.userDao = userDao;
    this.userApi = userApi;
    this.followedUserDao = followedUserDao;
  }

  /**
   * Starts a server refresh of the followings and returns the local list at once; the refresh only
   * saves relations and clears the busy flag on error or completion. The first page replaces the
   * stored relations, and a later page adds to them.
   */
  public Observable<List<User>> loadFollowings(User user, int offset, int limit) {
    // The server call is fired and not waited for: the local list below is returned while the
    // request may still be running.
    userApi.loadUserFollowings(user, offset, limit)
           .observeOn(Schedulers.io())
           .subscribe(new ActionSub<List<FollowedUser>>(relations -> {
                     if (offset == 0) {
                       followedUserDao.saveAllRelations(relations);
                     } else {
                       followedUserDao.save(relations);
                     }
                   }, throwable -> markAsNotBusy(), aVoid -> markAsNotBusy()));
    return userDao.loadFollowed(user, limit);
  }

  public Observable<User> loadUser(long userId) {
     // The local user is emitted straight away, even when partial; the full copy from the server
     // is only written through the DAO, never passed down this stream.
     return userDao.loadUser(userId)
                   .map(user -> {
                     // The fetch is started as a side effect inside map, so it runs again for
                     // every emission of a local user that is still partial.
                     if(user.isPartiallyDownloaded()) {
                       markAsBusy();
                       userApi.fetch(user.getServerId())
                              .observeOn(Schedulers.io())
                              .subscribe(new ActionSub<>(user1 -> {
                                        userDao.save(user1);
                                        markAsNotBusy();
                                      }, throwable -> markAsNotBusy(), aVoid -> markAsNotBusy()));
                     }
                     return user;
                   });
  }

  public Observable<List<User>> loadNearestContacts(int limit, int offset) {
    Observable<List<User>> usersSubject = userApi.loadNearestContacts(limit, offset);
    // This subscription only stores the result and skips null or empty lists. The same API
    // observable is returned, so the caller's subscription is a separate one.
    usersSubject.observeOn(Schedulers.io())
            .subscribe(new OnNextSubscriber<List<User>>() {
              @Override
              public void next(List<User> users) {
                if(users != null && users.size() != 0) {
                  userDao.save(users);
                }
              }
            });
    return usersSubject;
  }

  public Observable<List<User>> loadCommonUsers(User user) {
    // A PublishSubject keeps nothing, so a caller must subscribe before the server answers. Null
    // or empty results are never emitted, and the subject never completes or errors.
    PublishSubject<List<User>> usersSubject = PublishSubject.create();
    userApi.loadCommonUsers(user).observeOn(Schedulers.io()).subscribe(new OnNextSubscriber<List<User>>() {
      @Override
      public void next(List<User> users) {
        if(users != null && users.size() != 0) {
          userDao.save(users);
          usersSubject.onNext(users);
        }
      }
    });
    return usersSubject;
  }

  public Observable<List<User>> loadPeopleInRange(Room room, int limit) {
    // The read starts here, so the list is kept for a caller that subscribes after it arrives.
    ReplaySubject<List<User>> usersSubject = ReplaySubject.create();
    // first() takes only the initial local result, so later changes to the people in range are not
    // pushed to the subject.
    userDao.loadPeopleInRange(room, limit).observeOn(Schedulers.io()).first()
           .subscribe(new SafeAction<>(users -> {
             // Partially downloaded users are fetched in full before the list is emitted
             List<User> usersToFetch = Stream.of(users)
                     .filter(SyncedModel::isPartiallyDownloaded)
                     .collect(Collectors.toList());
             if(usersToFetch.size() == 0) {
               usersSubject.onNext(users);
             } else {
               // Fetched users are appended after the complete ones, so the order can change: for
               // [A full, B partial, C full] the emitted list is [A, C, B].
               List<User> alreadyLoadedUsers = Stream.of(users)
                       .filter(user -> !user.isPartiallyDownloaded())
                       .collect(Collectors.toList());
               // A fetch failure reaches the caller through onError; completion is ignored, so the
               // subject stays open.
               userApi.fetchAll(usersToFetch)
                      .subscribe(new ActionSub<>(partialUsers -> {
                        userDao.save(partialUsers);
                        alreadyLoadedUsers.addAll(partialUsers);
                        usersSubject.onNext(alreadyLoadedUsers);
                      }, usersSubject::onError, aVoid -> { }));
             }
           }));
    return usersSubject;
  }

}
