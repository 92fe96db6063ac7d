/*
 * Serves a user's interests from the local database and fills it from the server, marking the sync
 * busy around each request. A load that finds no local rows fetches the same page in the
 * background and saves it. A refresh asks only for interests changed since the newest server
 * timestamp stored locally. Common interests are rebuilt as the user's interest links and saved
 * with the user.
 */
package com.syrenor.spray.business.sync;

import com.annimon.stream.Stream;
import com.syrenor.spray.ActionSub;
import com.syrenor.spray.api.InterestApi;
import com.syrenor.spray.sqlite.HasManyList;
import com.syrenor.spray.sqlite.daos.InterestDao;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.sqlite.models.UserInterest;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class InterestSync extends Sync {

  private InterestDao interestDao;
  private InterestApi interestApi;
  UserDao userDao;

  @Inject public InterestSync(InterestDao interestDao, InterestApi interestApi,
      UserDao userDao) {
    this.interestDao = interestDao;
    this.interestApi = interestApi;
    this.userDao = userDao;
  }

  public Observable<List<Interest>> loadUserInterests(User user, int offset,
      int limit) {
    return interestDao.loadUserInterests(user, offset, limit).map(interests -> {
      // The empty page is still returned as is; the background fetch saves rows but does not
      // change this emission.
      if (interests.size() == 0) {
        markAsBusy();
        interestApi.getUserInterest(user, offset, limit)
            .observeOn(Schedulers.io())
            .subscribe(
                new ActionSub<List<Interest>>(interestDao::save, o -> markAsNotBusy(), o -> markAsNotBusy()));
      }
      return interests;
    });
  }

  public void refreshUserInterests(User user) {
    interestApi.getUserInterest(user, 0, 500);
    markAsBusy();
    // Blocks the calling thread until the DAO yields this timestamp, and the server then returns
    // only interests updated after it.
    Date lastUpdatedAt = interestDao.newestServerUpdatedAt().toBlocking().first();
    interestApi.updatedInterestsForUser(user, lastUpdatedAt).observeOn(Schedulers.io()).subscribe(
        new ActionSub<List<Interest>>(interests -> {
          interestDao.save(interests);
          markAsNotBusy();
        }, o -> markAsNotBusy(), o -> markAsNotBusy()));
  }

  public Observable<List<Interest>> loadCommonInterests(User user, User currentUser,
      int limit) {
    interestApi.loadCommonInterest(user).observeOn(Schedulers.io()).subscribe(new OnNextSubscriber<List<Interest>>() {
      @Override public void next(List<Interest> interests) {
        HasManyList<UserInterest> userInterestHasMany = Stream.of(interests).map(interest -> {
          UserInterest userInterest = new UserInterest();
          userInterest.setInterest(interest);
          userInterest.setUser(user);
          return userInterest;
        }).collect(HasManyList.collector());
        // Replaces the user's interest links with one link per common interest before the user is
        // saved.
        user.setUserInterest(userInterestHasMany);
        userDao.save(user);
      }
    });

    // Returns the local query at once, without waiting for the server call above.
    return interestDao.loadCommonInterests(user, currentUser, limit);
  }

}
