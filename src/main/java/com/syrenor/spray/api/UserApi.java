/*
 * Declares user operations in two styles: the lookup and login methods take Parse callbacks and
 * return nothing, while every other method returns an RxJava observable, where Observable<Void>
 * reports only completion or failure.
 */
package com.syrenor.spray.api;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.models.FollowedUser;
import com.syrenor.spray.sqlite.models.User;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseUser;

import java.util.List;

import rx.Observable;

public interface UserApi {

    /**
     * Results reach the callback as a list of UserParse objects, as a FindCallback receives them.
     */
    void find(String id, FindCallback<UserParse> callback);

    void findByUsername(String username, FindCallback<UserParse> callback);

    void login(String username, String password, LogInCallback callback);

    Observable<Void> save(ParseUser user);

    Observable<Void> blockUser(User userToBlock);

    Observable<Void> unBlockUser(User userToUnblock);

    Observable<Boolean> isUserBlocked(String senderId);

    Observable<List<FollowedUser>> loadUserFollowings(User targetUser, int skip, int limit);

    Observable<Boolean> isUserFollowed(User targetUser);

    /**
     * Takes limit before offset, the reverse of the other paged methods here.
     */
    Observable<List<User>> loadNearestContacts(int limit, int offset);

    Observable<List<User>> loadCommonUsers(User targetUser);

    Observable<User> fetch(String serverId);

    Observable<List<User>> fetchAll(List<User> users);

    Observable<List<User>> loadBlockedUsers();
}
