/*
 * Reads and writes Interest records on the Parse backend and converts them to and from the app's
 * Interest and User models. Each query targets the "Interest" class, whose "users" array links an
 * interest to its users: UserTransformer turns a User into a Parse user reference for the filter,
 * and InterestTransformer maps each result back to a model. The observable methods start their
 * fetch at call time through an RxFindCallback and return its observable mapped to a model list,
 * while getInterestWhichContainIds blocks the calling thread. The write methods tie interests to
 * the logged-in Parse user and save them in the background without reporting the outcome.
 */
package com.syrenor.spray.api.parse;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.api.InterestApi;
import com.syrenor.spray.api.parse.transformers.InterestTransformer;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;

public class ParseInterestApi implements InterestApi {

    @Override
    public Observable<List<Interest>> getUserInterest(User user, int skip, int limit) {
        UserParse userParse = new UserTransformer().createFrom(user);
        ParseQuery<ParseInterest> query = ParseQuery.getQuery("Interest");
        // whereContainsAll with a single user matches every interest whose users array includes
        // that user.
        query.whereContainsAll("users", Collections.singletonList(userParse));
        query.setLimit(limit);
        // Skip and limit page the results, so skip 20 with limit 10 returns the third page of ten.
        query.setSkip(skip);
        RxFindCallback<ParseInterest> callback = new RxFindCallback<>();
        // The fetch begins here, before anyone subscribes, and its result reaches the returned
        // observable through the callback.
        query.findInBackground(callback);
        return callback.getObservable()
                .map(interests -> Stream.of(interests).map(new InterestTransformer()::toModel).collect(Collectors.toList()));
    }

    @Override
    public Observable<List<Interest>> updatedInterestsForUser(User user, Date fromDate) {
        UserParse userParse = new UserTransformer().createFrom(user);
        ParseQuery<ParseInterest> query = ParseQuery.getQuery("Interest");
        query.whereContainsAll("users", Collections.singletonList(userParse));
        // Only interests changed strictly after fromDate are returned, and no limit is set here.
        query.whereGreaterThan("updatedAt", fromDate);
        RxFindCallback<ParseInterest> callback = new RxFindCallback<>();
        query.findInBackground(callback);
        return callback.getObservable()
                .map(interests -> Stream.of(interests).map(new InterestTransformer()::toModel).collect(Collectors.toList()));
    }

    @Override
    public List<Interest> getInterestWhichContainIds(List<String> fbPageIds) {
        ParseQuery<ParseInterest> query = ParseQuery.getQuery("Interest");
        query.whereContainedIn("facebookPageId", fbPageIds);
        // Up to 1000 matches are fetched in one call.
        query.setLimit(1000);
        try {
            // find runs synchronously on the calling thread.
            List<ParseInterest> interests = query.find();
            // No match gives null rather than an empty list, so callers have to check for null.
            if (interests == null || interests.isEmpty()) {
                return null;
            }
            return Stream.of(interests).map(value -> new InterestTransformer().toModel(value)).collect(Collectors.toList());
        } catch (ParseException e) {
            e.printStackTrace();
            // A ParseException is printed and then rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveNewInterests(List<Interest> newInterests) {
        List<ParseInterest> interests = Stream.of(newInterests)
                .map(value -> {
                    ParseInterest parseInterest = new ParseInterest();
                    // Category is set only when present, so otherwise the field stays absent.
                    if (value.getCategory() != null) {
                        parseInterest.setCategory(value.getCategory());
                    }
                    parseInterest.setFacebookPageId(value.getFacebookPageId());
                    parseInterest.setName(value.getName());
                    parseInterest.setType(value.getType());
                    // Each new interest starts with the current user as its only member, and the
                    // cast relies on the current user being a UserParse.
                    parseInterest.setUsers(Collections.singletonList((UserParse) UserParse.getCurrentUser()));
                    return parseInterest;
                    })
                .collect(Collectors.toList());
        ParseInterest.saveAllInBackground(interests);
    }

    @Override
    public void addCurrentUserToInterest(List<Interest> oldInterests) {
        List<ParseInterest> interests = Stream.of(oldInterests)
                .map(value -> {
                    ParseInterest parseInterest = new InterestTransformer().createFrom((value));
                    // addUnique leaves the users array as it is when the current user is already
                    // in it, so repeated calls add no duplicates.
                    parseInterest.addUnique("users", UserParse.getCurrentUser());
                    parseInterest.saveInBackground();
                    return parseInterest;
                }).collect(Collectors.toList());
        ParseInterest.saveAllInBackground(interests);
    }

    @Override
    public Observable<List<Interest>> loadCommonInterest(User user) {
        UserParse userParse = new UserTransformer().createFrom(user);
        ParseQuery<ParseInterest> query = ParseQuery.getQuery("Interest");
        // Requiring both users keeps only interests shared by the given user and the current user.
        query.whereContainsAll("users", Arrays.asList(userParse, UserParse.getCurrentUser()));
        RxFindCallback<ParseInterest> findCallback = new RxFindCallback<>();
        query.findInBackground(findCallback);
        return findCallback.getObservable().map(parseInterests ->
                Stream.of(parseInterests).map(value -> new InterestTransformer().toModel(value)).collect(Collectors.toList()));
    }

    @Override
    public Observable<List<SelectableInterest>> getUsersInterests(List<User> user) {
        Collection<UserParse> users = Stream.of(user).map(value -> new UserTransformer().createFrom(value)).collect(Collectors.toList());
        ParseQuery<ParseInterest> query = ParseQuery.getQuery("Interest");
        // On the users array, whereContainedIn matches interests that include any of the given
        // users.
        query.whereContainedIn("users", users);
        // Interests with a count below 2 are dropped, and the 100 highest counts are kept, largest
        // first.
        query.whereGreaterThanOrEqualTo("count", 2);
        query.setLimit(100);
        query.orderByDescending("count");
        RxFindCallback<ParseInterest> findCallback = new RxFindCallback<>();
        query.findInBackground(findCallback);
        return findCallback.getObservable().map(parseInterests ->
                Stream.of(parseInterests).map(value -> new InterestTransformer().transformToSelectableInterest(value))
                        .collect(Collectors.toList()));
    }
}
