/*
 * A join row between a user and an interest: both ends, and columns made of Model's base columns
 * plus the two foreign keys. getMetadata returns a new UserInterestMetadata on each call.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

/**
 * Join row of user_interests, linking a user (USER_ID) and an interest (INTEREST_ID).
 */
public class UserInterest extends ManyToManyModel<UserInterest> {
    /**
     * Model's columns come first, then USER_ID and INTEREST_ID.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(Model.ALL_COLUMNS, new String[]{"USER_ID", "INTEREST_ID"});

    private User user;
    private Interest interest;

    @Override
    public ManyToManyModelMetadata<UserInterest> getMetadata() {
        return new UserInterestMetadata();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Interest getInterest() {
        return interest;
    }

    public void setInterest(Interest interest) {
        this.interest = interest;
    }
}
