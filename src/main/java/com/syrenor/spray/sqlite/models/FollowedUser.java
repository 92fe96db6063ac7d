/*
 * A join row of followed users: the two users it links, and columns made of Model's base columns
 * plus two foreign keys. getMetadata returns a new FollowedUserMetadata on each call.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

/**
 * Join row of followed_users, linking user (USER_ID) and followedUser (FOLLOWED_USER_ID).
 */
public class FollowedUser extends ManyToManyModel<FollowedUser> {
    /**
     * Model's columns come first, then USER_ID for user and FOLLOWED_USER_ID for followedUser.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(Model.ALL_COLUMNS, new String[]{"USER_ID", "FOLLOWED_USER_ID"});

    private User user;
    private User followedUser;

    @Override
    public ManyToManyModelMetadata<FollowedUser> getMetadata() {
        return new FollowedUserMetadata();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getFollowedUser() {
        return followedUser;
    }

    public void setFollowedUser(User followedUser) {
        this.followedUser = followedUser;
    }
}
