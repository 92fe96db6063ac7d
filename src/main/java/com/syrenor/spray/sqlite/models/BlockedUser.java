/*
 * A join row of blocked users: the two users it links, and columns built from Model's base columns
 * followed by the two foreign keys. getMetadata returns a new BlockedUserMetadata on each call.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

/**
 * Join row of blocked_users: the blocker in USER_ID, the blocked user in BLOCKED_USER_ID.
 */
public class BlockedUser extends ManyToManyModel<BlockedUser> {
    /**
     * Model's columns come first, then USER_ID for the blocker and BLOCKED_USER_ID for the blocked
     * user.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(Model.ALL_COLUMNS, new String[]{"USER_ID", "BLOCKED_USER_ID"});

    private User blocker;
    private User blocked;

    @Override
    public ManyToManyModelMetadata<BlockedUser> getMetadata() {
        return new BlockedUserMetadata();
    }

    public User getBlocker() {
        return blocker;
    }

    public void setBlocker(User blocker) {
        this.blocker = blocker;
    }

    public User getBlocked() {
        return blocked;
    }

    public void setBlocked(User blocked) {
        this.blocked = blocked;
    }
}
