/*
 * Keeps the local followed-user table in step with the server. Each method makes a server call: a
 * follow-state query, a follow or an unfollow. Then, on the io scheduler, it rewrites the stored
 * relation between the given user and the current user and relays the result or error through the
 * PublishSubject it returns. A PublishSubject does not replay, so callers have to subscribe before
 * the server answers or they miss the value.
 */
package com.syrenor.spray.business.sync;

import android.content.Context;

import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.sqlite.daos.FollowedUserDao;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class FollowUserSync extends Sync{

  private FollowedUserDao followedUserDao;
  private UserApi userApi;

  @Inject
  public FollowUserSync(FollowedUserDao followedUserDao, UserApi userApi) {
    this.followedUserDao = followedUserDao;
    this.userApi = userApi;
  }

  public Observable<Boolean> isUserFollowed(User user, User currentUser) {
    PublishSubject<Boolean> subject = PublishSubject.create();

    userApi.isUserFollowed(user).observeOn(Schedulers.io()).subscribe(new OnNextSubscriber<Boolean>() {
      @Override
      public void next(Boolean isUserFollowed) {
        // Deleting first and saving only when followed means no stale row survives, and a followed
        // pair is stored anew rather than added on top of an old row.
        followedUserDao.deleteRelation(user, currentUser);
        if (isUserFollowed)
          followedUserDao.saveRelation(user, currentUser);

        subject.onNext(isUserFollowed);
      }

      @Override
      public void error(Throwable throwable) {
        // Runs the base subscriber's error handling before passing the failure on to the subject's
        // subscribers.
        super.error(throwable);
        subject.onError(throwable);
      }
    });

    return subject;
  }

  public Observable<User> followUser(User user, User currentUser, Context context) {
    PublishSubject<User> subject = PublishSubject.create();

    CloudCode.followUser(user, context).observeOn(Schedulers.io()).subscribe(new OnNextSubscriber<User>() {
      @Override
      public void next(User userLoaded) {
        // replace any existing local relation with a fresh one
        followedUserDao.deleteRelation(user, currentUser);
        followedUserDao.saveRelation(user, currentUser);

        subject.onNext(userLoaded);
      }

      @Override
      public void error(Throwable throwable) {
        super.error(throwable);
        subject.onError(throwable);
      }
    });

    return subject;
  }

  public Observable<User> unFollowUser(User user, User currentUser, Context context) {
    PublishSubject<User> subject = PublishSubject.create();

    CloudCode.unFollowUser(user, context).observeOn(Schedulers.io()).subscribe(new OnNextSubscriber<User>() {
      @Override
      public void next(User userLoaded) {
        followedUserDao.deleteRelation(user, currentUser);
        // Emits the user passed in, not the one the server returned.
        subject.onNext(user);
      }

      @Override
      public void error(Throwable throwable) {
        super.error(throwable);
        subject.onError(throwable);
      }
    });

    return subject;
  }

}
