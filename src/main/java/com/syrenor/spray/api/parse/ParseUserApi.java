/*
 * Implements the user API on the Parse backend: user lookups, login, saving, blocking, following
 * and contact queries against the _User class. Each Parse call runs in the background with a
 * callback, and the callback pushes its result into an Rx subject that the method returns. Most of
 * these are ReplaySubjects, so a caller that subscribes after the callback has fired still gets
 * the value. Blocking and following are read from and written to relations on the current Parse
 * user (usersBlocked and friends), so several methods need a logged-in user. UserTransformer
 * converts app User models to UserParse objects and back.
 */
package com.syrenor.spray.api.parse;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.api.UserApi;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.models.FollowedUser;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.util.async.Async;

class ParseUserApi implements UserApi {

    /**
     * Queries _User by objectId and hands the raw list to the callback; the list is empty when no
     * user has that id.
     */
    @Override
    public void find(String id, FindCallback<UserParse> callback) {
        ParseQuery<UserParse> query = ParseQuery.getQuery("_User");
        query.whereEqualTo("objectId", id);
        query.findInBackground(callback);
    }

    /**
     * Same as find, but matches on the username column.
     */
    @Override
    public void findByUsername(String username, FindCallback<UserParse> callback) {
        ParseQuery<UserParse> query = ParseQuery.getQuery("_User");
        query.whereEqualTo("username", username);
        query.findInBackground(callback);
    }

    /**
     * Delegates straight to Parse, which reports success or a ParseException through the callback.
     */
    @Override
    public void login(String username, String password, LogInCallback callback) {
        ParseUser.logInInBackground(username, password, callback);
    }

    /**
     * Emits one null item when the save succeeds, or the ParseException as an error. No completion
     * signal follows, so subscribers should react to onNext and not wait for onCompleted.
     */
    @Override
    public Observable<Void> save(final ParseUser user) {
        final ReplaySubject<Void> subject = ReplaySubject.create();
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    subject.onNext(null);
                }else{
                    subject.onError(e);
                }

            }
        });
        return subject;
    }

    /**
     * Adds the user to the current user's usersBlocked relation. The change stays local until save
     * persists the current user, and the returned observable reports that save.
     */
    @Override
    public Observable<Void> blockUser(User userToBlock) {
        UserParse userParseToBlock = new UserTransformer().createFrom(userToBlock);
        ParseRelation<ParseObject> relation = ParseUser.getCurrentUser().getRelation("usersBlocked");
        relation.add(userParseToBlock);
        return save(ParseUser.getCurrentUser());
    }

    /**
     * Mirror of blockUser: removes the user from usersBlocked and then saves the current user so
     * the removal is stored.
     */
    @Override
    public Observable<Void> unBlockUser(User userToUnblock){
        UserParse userParseToUnBlock = new UserTransformer().createFrom(userToUnblock);
        ParseRelation<ParseObject> relation = ParseUser.getCurrentUser().getRelation("usersBlocked");
        relation.remove(userParseToUnBlock);
        return save(ParseUser.getCurrentUser());
    }

    /**
     * Loads every blocked user and compares objectIds with senderId. It emits true at the first
     * match and false only after the whole list has been checked. With no logged-in user, the
     * subject is returned without ever emitting.
     */
    @Override
    public Observable<Boolean> isUserBlocked(final String senderId) {
        final ReplaySubject<Boolean> subject = ReplaySubject.create();

        if (UserParse.getCurrentUser() != null) {
            ParseRelation<UserParse> blockedUsersRelation = ((UserParse) UserParse.getCurrentUser()).getBlockedUsers();
            blockedUsersRelation.getQuery().findInBackground(new FindCallback<UserParse>() {
                @Override
                public void done(List<UserParse> blockedUserParses, ParseException e) {
                    if (e == null) {
                        for (UserParse blockedUserParse : blockedUserParses) {
                            if (blockedUserParse.getObjectId().equals(senderId)) {
                                subject.onNext(true);
                                // The return keeps the trailing onNext(false) from also firing
                                // after a match.
                                return;
                            }
                        }
                        subject.onNext(false);
                    } else {
                        subject.onError(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        return subject;
    }

    /**
     * Runs the relation's query once and emits the full result list, or the error.
     */
    final Observable<List<UserParse>> getParseUsersFromRelation(ParseRelation<UserParse> friendsList) {
        final ReplaySubject<List<UserParse>> subject = ReplaySubject.create();
        friendsList.getQuery().findInBackground((friends, e) -> {
            if (e == null) {
                subject.onNext(friends);
            } else {
                e.printStackTrace();
                subject.onError(e);
            }
        });
        return subject;
    }

    /**
     * Pages through targetUser's friends relation and wraps each user as a FollowedUser whose
     * followed side is targetUser. For example, skip 20 and limit 10 return at most the 21st to
     * 30th entries of the relation.
     */
    @Override
    public Observable<List<FollowedUser>> loadUserFollowings(User targetUser, int skip, int limit) {
        UserParse parseUser = new UserTransformer().createFrom(targetUser);
        return getUsersFromUserRelation(parseUser.getFriends(), skip, limit)
                .map(userStream -> {
                    return userStream.map(user -> {
                        FollowedUser followedUser = new FollowedUser();
                        followedUser.setUser(user);
                        followedUser.setFollowedUser(targetUser);
                        return followedUser;
                    })
                    .collect(Collectors.toList());
                });
    }

    /**
     * The skip and limit are applied to the query before it runs, so paging happens on the server.
     * distinct() then drops repeated entries within the page, using UserParse equality, and each
     * remaining entry is converted to a User model.
     */
    private Observable<Stream<User>> getUsersFromUserRelation(ParseRelation<UserParse> friendsList, int skip, int limit) {
        ParseQuery<UserParse> query = friendsList.getQuery();
        query.setSkip(skip);
        query.setLimit(limit);

        RxFindCallback<UserParse> callback = new RxFindCallback<>();
        query.findInBackground(callback);
        return callback.getObservable().map(users -> Stream.of(users)
                        .distinct()
                        .map(new UserTransformer()::toModel)
        );
    }

    /**
     * Fetches the current user's whole friends relation and tests membership with list.contains.
     * The answer therefore depends on how UserParse defines equality for the object built from
     * targetUser.
     */
    @Override
    public Observable<Boolean> isUserFollowed(User targetUser) {
        UserParse userParse = new UserTransformer().createFrom(targetUser);
        final ReplaySubject<Boolean> subject = ReplaySubject.create();
        ParseRelation<UserParse> friendsList = ((UserParse) UserParse.getCurrentUser()).getFriends();

        friendsList.getQuery().findInBackground((list, e) -> {
            if (e == null) {
                subject.onNext(list.contains(userParse));
            } else {
                e.printStackTrace();
                subject.onError(e);
            }
        });

        return subject;
    }


    /**
     * Queries only users in the current user's friends relation, paged by offset and limit, near
     * the current user's lastLocationCoords and sorted by displayName. With limit 20 and offset
     * 40, at most the 41st to 60th results come back.
     */
    @Override
    public Observable<List<User>> loadNearestContacts(int limit, int offset) {
        final ReplaySubject<List<User>> subject = ReplaySubject.create();
        UserParse myUserParse = (UserParse) UserParse.getCurrentUser();

        ParseGeoPoint userLocation = (ParseGeoPoint) myUserParse.get("lastLocationCoords");
        ParseRelation<UserParse> followingList =  myUserParse.getFriends();

        List<ParseQuery<UserParse>> queries = new ArrayList<>();
        queries.add(followingList.getQuery());
        // ParseQuery.or takes a list of queries; here the list holds only the friends query.
        ParseQuery<UserParse> query = ParseQuery.or(queries);
        query.setLimit(limit);
        query.include("lastLocation");
        query.whereNear("lastLocationCoords", userLocation);
        query.setSkip(offset);
        query.orderByAscending("displayName");

        query.findInBackground((friends, e) -> {
            if (e == null) {
                // When the query returns no users, nothing is emitted; the subject stays silent
                // rather than sending an empty list.
                if(friends != null && friends.size() > 0)
                subject.onNext(Stream.of(friends).map(new UserTransformer()::toModel).collect(Collectors.toList()));
            } else {
                e.printStackTrace();
                subject.onError(e);
            }
        });
        return subject;
    }

    /**
     * Loads targetUser's friends and then, once those arrive, the current user's friends. It emits
     * the users found in both lists, keeping the order of the current user's list.
     */
    @Override
    public Observable<List<User>> loadCommonUsers(User targetUser) {
        UserParse userParse = new UserTransformer().createFrom(targetUser);
        ReplaySubject<List<User>> subject  = ReplaySubject.create();
        getParseUsersFromRelation(userParse.getFriends())
                .subscribe(new OnNextSubscriber<List<UserParse>>() {
                    @Override
                    public void next(List<UserParse> loadedUsers) {
                        UserParse currentUser = (UserParse) UserParse.getCurrentUser();
                        getParseUsersFromRelation(currentUser.getFriends())
                                .subscribe(new OnNextSubscriber<List<UserParse>>() {
                                    @Override
                                    public void next(List<UserParse> currentUserParseFriends) {
                                        List<UserParse> commonFriends = new ArrayList<UserParse>();

                                        // Each contains call scans loadedUsers, so the work grows
                                        // with the product of the two list sizes. The match also
                                        // relies on UserParse equality.
                                        for (UserParse u : currentUserParseFriends) {
                                            if (loadedUsers.contains(u)) {
                                                commonFriends.add(u);
                                            }
                                        }
                                        // When there is no overlap, nothing is emitted.
                                        if (commonFriends.size() > 0) {
                                            subject.onNext(Stream.of(commonFriends).map(value ->  new UserTransformer().toModel(value)).collect(Collectors.toList()));
                                        }
                                    }
                                });
                    }
                });
        return subject;
    }

    /**
     * Emits the first matching user, converted with toLoadedModel, or the query error. When no
     * user matches, nothing is emitted. Unlike the ReplaySubjects above, this PublishSubject
     * delivers only to subscribers attached before the callback runs.
     */
    @Override
    public Observable<User> fetch(String serverId) {
        PublishSubject<User> subject = PublishSubject.create();
        ParseQuery<UserParse> query = ParseQuery.getQuery("_User");
        query.whereEqualTo("objectId", serverId);
        query.findInBackground((objects, e) -> {
            if (e != null) {
                subject.onError(e);
                return;
            }
            if (objects != null && objects.size() > 0) {
                UserParse userParse = objects.get(0);
                User modelUser = new UserTransformer().toLoadedModel(userParse);
                subject.onNext(modelUser);
            }
        });
        return subject;
    }

    /**
     * Async.start begins the work right away on the io scheduler. The users are converted to
     * UserParse objects, refreshed in one blocking ParseObject.fetchAll call, and converted back
     * to models.
     */
    @Override
    public Observable<List<User>> fetchAll(List<User> users) {
        return Async.start(() -> {
            List<UserParse> userParseList = Stream.of(users).map(user -> new UserTransformer().createFrom(user)).collect(Collectors.toList());
            try {
                List<UserParse> parseObjects = ParseObject.fetchAll(userParseList);
                return Stream.of(parseObjects).map(userParse -> new UserTransformer().toModel(userParse)).collect(Collectors.toList());
            } catch (ParseException e) {
                // The checked ParseException is wrapped because the lambda cannot throw it;
                // Async.start then delivers the wrapped exception as the observable's error.
                throw new RuntimeException(e);
            }
        }, Schedulers.io());
    }

    /**
     * Emits every user in the current user's usersBlocked relation as models, including an empty
     * list when none are blocked. As in fetch, only subscribers attached before the callback
     * receive it.
     */
    @Override
    public Observable<List<User>> loadBlockedUsers(){
        final PublishSubject<List<User>> subject = PublishSubject.create();
        ParseRelation<UserParse> blockedUsersRelation = ((UserParse) UserParse.getCurrentUser()).getBlockedUsers();
        blockedUsersRelation.getQuery().findInBackground((blockedUserParses, e) -> {
            if (e == null) {
                    List<User> blockedUsers = Stream.of(blockedUserParses).map(value -> new UserTransformer().toModel(value)).collect(Collectors.toList());
                    subject.onNext(blockedUsers);
            } else {
                e.printStackTrace();
                subject.onError(e);
            }
        });

        return subject;
    }

}
