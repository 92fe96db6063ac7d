/*
 * Stores and removes block records between two users. A block row has the blocked user in
 * BLOCKED_USER_ID and the blocking user in USER_ID.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.models.BlockedUser;
import com.syrenor.spray.sqlite.models.BlockedUserMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

public class BlockedUserDao extends Dao<BlockedUser> {
    @Inject
    public BlockedUserDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new BlockedUserMetadata(), db, modelWriter);
    }

    public void blockUser(User user, User currentUser) {
        BlockedUser blockedUser = new BlockedUser();
        blockedUser.setBlocked(user);
        blockedUser.setBlocker(currentUser);
        save(blockedUser);
    }

    public void unBlockUser(User user, User currentUser) {
        // The argument order matches blockUser: the blocked user first, then the current user as
        // blocker. Every matching row is removed, including duplicates.
        db.delete(metadata.table(), "BLOCKED_USER_ID = ? AND USER_ID = ?", String.valueOf(user.getId()), String.valueOf(currentUser.getId()));
    }
}
