/*
 * Maps the followed_users table, where each row links one user row by USER_ID to another user row
 * by FOLLOWED_USER_ID. Both belongsTo links target UserMetadata, so the table joins users to
 * users. The links differ only in key column and accessor. The many-to-many overrides take USER_ID
 * as the first side and FOLLOWED_USER_ID as the second, and return getters in that same order.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.FollowedUserReadMapper;
import com.syrenor.spray.sqlite.mappers.FollowedUserWriteMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class FollowedUserMetadata extends ManyToManyModelMetadata<FollowedUser> {

    public FollowedUserMetadata() {
        defineRelationships(relationships -> {
            // USER_ID fills the user side through getUser and setUser.
            relationships.belongsTo("user",
                    "USER_ID",
                    new UserMetadata(),
                    chatUser -> ((FollowedUser) chatUser).getUser(),
                    (source, value) -> ((FollowedUser) source).setUser((User) value));
            // FOLLOWED_USER_ID fills the other user side through getFollowedUser and
            // setFollowedUser. It uses the same UserMetadata, so only the column tells the two
            // links apart.
            relationships.belongsTo("followed_user",
                    "FOLLOWED_USER_ID",
                    new UserMetadata(),
                    chatUser -> ((FollowedUser) chatUser).getFollowedUser(),
                    (source, value) -> ((FollowedUser) source).setFollowedUser((User) value));
        });
    }

    /**
     * This column pairs with getFirstManyToManyGetter, which returns getUser. FOLLOWED_USER_ID
     * likewise pairs with the second getter, so each column and its getter must change together.
     */
    @Override
    public String getFirstManyToManyColumn() {
        return "USER_ID";
    }

    @Override
    public String getSecondManyToManyColumn() {
        return "FOLLOWED_USER_ID";
    }

    @Override
    public Relationships.Getter<Model, FollowedUser> getFirstManyToManyGetter() {
        return (chatUser) -> ((FollowedUser)chatUser).getUser();
    }

    @Override
    public Relationships.Getter<Model, FollowedUser> getSecondManyToManyGetter() {
        return (chatUser) -> ((FollowedUser)chatUser).getFollowedUser();
    }

    @Override
    public String table() {
        return "followed_users";
    }

    @Override
    public String[] columns() {
        return FollowedUser.ALL_COLUMNS;
    }

    @Override
    public ReadMapper<FollowedUser> readMapper(String fromAlias) {
        return new FollowedUserReadMapper(fromAlias);
    }

    @Override
    public WriteMapper<FollowedUser> writeMapper() {
        return new FollowedUserWriteMapper();
    }

    @Override
    public FollowedUser create() {
        return new FollowedUser();
    }
}
