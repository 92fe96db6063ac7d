/*
 * Describes how User records map to the "users" table by supplying the table name, its columns,
 * per-call read and write mappers and a factory for empty User instances. The constructor
 * registers the relationships: one parent location, several child collections keyed by user id,
 * and collections reached through join tables, including follow and block links that lead back to
 * users. Every getter and setter lambda casts the untyped model to User, so the relationships
 * apply only to User instances.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.UserReadMapper;
import com.syrenor.spray.sqlite.mappers.UserWriteMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class UserMetadata extends ModelMetadata<User> {
    @Override
    public String table() {
        return "users";
    }

    @Override
    public String[] columns() {
        return User.ALL_COLUMNS;
    }

    @Override
    public WriteMapper<User> writeMapper() {
        // Each call returns a new write mapper rather than a shared one.
        return new UserWriteMapper();
    }

    @Override
    public User create() {
        return new User();
    }

    /**
     * The prefix is passed unchanged to a new UserReadMapper on every call.
     */
    @Override
    public ReadMapper<User> readMapper(String prefix) {
        return new UserReadMapper(prefix);
    }

    public UserMetadata() {
        // Relationships are registered in the constructor, so each new UserMetadata instance
        // defines the full set again.
        defineRelationships(relationships -> {
            // ---- belongs-to ----
            relationships.belongsTo(
                    "location", "LAST_LOCATION_ID", new LocationMetadata(),
                    m -> ((User) m).getLastLocation(),
                    (m, v) -> ((User) m).setLastLocation((Location) v)
            );

            // ---- has-many and has-many-through ----
            relationships.hasMany(
                    "USER_ID",
                    new SprayUserMetadata(),
                    m -> ((User) m).syreNorUsers(),
                    (m, v) -> ((User) m).setSprayUsers((HasMany) v)
            );

            // For each plain has-many, the first argument is the column in the child table that
            // holds this user's id.
            relationships.hasMany(
                    "USER_ID",
                    new ChatUserMetadata(),
                    m -> ((User) m).getChatUsers(),
                    (m, v) -> ((User) m).setChatUsers((HasMany) v)
            );

            relationships.hasMany(
                    "USER_ID",
                    new UserInterestMetadata(),
                    m -> ((User) m).getUserInterest(),
                    (m, v) -> ((User) m).setUserInterest((HasMany) v)
            );

            // The first key matches this user in the join table and the second selects the target
            // rows; no getter is passed, and the setter casts the value to SelectFactory and then
            // to HasMany.
            relationships.hasManyThrough(
                    "USER_ID",
                    "INTEREST_ID",
                    new UserInterestMetadata(),
                    new InterestMetadata(),
                    (m, v) -> ((User) m).setInterest((HasMany) (SelectFactory) v)
            );

            relationships.hasManyThrough(
                    "USER_ID",
                    "SPRAY_ID",
                    new SprayUserMetadata(),
                    new SprayMetadata(),
                    (m, v) -> ((User) m).setSprays((HasMany) (SelectFactory) v)
            );

            relationships.hasManyThrough(
                    "USER_ID",
                    "CHAT_ID",
                    new ChatUserMetadata(),
                    new ChatMetadata(),
                    (m, v) -> ((User) m).setChats((HasMany) (SelectFactory) v)
            );

            relationships.hasMany(
                    "USER_ID",
                    new FollowedUserMetadata(),
                    m -> ((User) m).getFollowedUsersAsFollower(),
                    (m, v) -> ((User) m).setFollowedUsersAsFollower((HasMany) v)
            );

            // The users reached here are those whose ids sit in FOLLOWED_USER_ID of follow rows
            // whose USER_ID is this user.
            relationships.hasManyThrough(
                    "USER_ID",
                    "FOLLOWED_USER_ID",
                    new FollowedUserMetadata(),
                    new UserMetadata(),
                    (m, v) -> ((User) m).setFollowers((HasMany) (SelectFactory) v)
            );

            // Same follow table as above, but matched on FOLLOWED_USER_ID, so it yields the rows
            // pointing at this user.
            relationships.hasMany(
                    "FOLLOWED_USER_ID",
                    new FollowedUserMetadata(),
                    m -> ((User) m).getFollowedUsersAsFollowed(),
                    (m, v) -> ((User) m).setFollowedUsersAsFollowed((HasMany) v)
            );

            // The keys are swapped relative to the followers mapping, giving the users whose
            // follow rows name this user.
            relationships.hasManyThrough(
                    "FOLLOWED_USER_ID",
                    "USER_ID",
                    new FollowedUserMetadata(),
                    new UserMetadata(),
                    (m, v) -> ((User) m).setFollowed((HasMany) (SelectFactory) v)
            );

            relationships.hasMany(
                    "USER_ID",
                    new BlockedUserMetadata(),
                    m -> ((User) m).getBlockedUsers(),
                    (m, v) -> ((User) m).setBlockedUsers((HasMany) v)
            );

            // Joins through block rows on USER_ID and returns users by BLOCKED_USER_ID.
            relationships.hasManyThrough(
                    "USER_ID",
                    "BLOCKED_USER_ID",
                    new BlockedUserMetadata(),
                    new UserMetadata(),
                    (m, v) -> ((User) m).setBlocked((HasMany) (SelectFactory) v)
            );
        });
    }
}
