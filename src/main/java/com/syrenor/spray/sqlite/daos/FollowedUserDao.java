/*
 * Stores follow relations between users in the followed-user table, adding or removing single
 * pairs or replacing the whole table.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.models.FollowedUser;
import com.syrenor.spray.sqlite.models.FollowedUserMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

public class FollowedUserDao extends Dao<FollowedUser> {
    @Inject
    public FollowedUserDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new FollowedUserMetadata(), db, modelWriter);
    }

    /**
     * currentUser goes on the followed-user side and user on the user side, the same pairing that
     * deleteRelation matches against.
     */
    public void saveRelation(User user, User currentUser) {
        FollowedUser followedUser = new FollowedUser();
        followedUser.setFollowedUser(currentUser);
        followedUser.setUser(user);
        save(followedUser);
    }

    public void deleteRelation(User user, User currentUser) {
        db.delete(metadata.table(),
                "FOLLOWED_USER_ID = ? AND USER_ID = ?",
                String.valueOf(currentUser.getId()),
                String.valueOf(user.getId())
        );
    }

    /**
     * Clears every existing row before saving, so afterwards the table holds only the given
     * models.
     */
    public List<Long> saveAllRelations(List<FollowedUser> models) {
        deleteRelations();
        return save(models);
    }

    /**
     * A null where clause makes the delete remove all rows.
     */
    public void deleteRelations() {
        db.delete(metadata.table(), null);
    }
}
