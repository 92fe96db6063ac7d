/*
 * Declares interest lookups and writes over users and interests: four methods return RxJava
 * observables of lists, one lookup by Facebook page ids blocks the caller, and the two writes
 * return nothing, so their outcome cannot be observed.
 */
package com.syrenor.spray.api;

import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;

import java.util.Date;
import java.util.List;

import rx.Observable;

public interface InterestApi {

    /**
     * skip and limit page through the results.
     */
    Observable<List<Interest>> getUserInterest(User user, int skip, int limit);

    Observable<List<Interest>> updatedInterestsForUser(User user, Date fromDate);

    /**
     * Blocking; null when nothing matches or the query fails.
     */
    List<Interest> getInterestWhichContainIds(List<String> fbPageIds);

    void saveNewInterests(List<Interest> newInterests);

    void addCurrentUserToInterest(List<Interest> oldInterests);

    Observable<List<Interest>> loadCommonInterest(User user);

    Observable<List<SelectableInterest>> getUsersInterests(List<User> user);
}
