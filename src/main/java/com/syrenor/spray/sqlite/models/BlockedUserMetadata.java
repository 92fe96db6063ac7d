/*
 * Describes the blocked_users table for BlockedUser rows: its table name, columns, read and write
 * mappers, and a factory for empty rows. The constructor registers two belongs-to links to User,
 * "blocker" through USER_ID and "blocked" through BLOCKED_USER_ID. The many-to-many accessors
 * expose those same two columns, in the same order, with getters that read the same two links.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.BlockedUserReadMapper;
import com.syrenor.spray.sqlite.mappers.BlockedUserWriteMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class BlockedUserMetadata extends ManyToManyModelMetadata<BlockedUser> {
    /**
     * Relationships are defined once per metadata instance, at construction. Each link gets its
     * own new UserMetadata.
     */
    public BlockedUserMetadata() {
        defineRelationships(new ModelMetadata.RelationshipDefinition() {
            @Override
            public void define(Relationships relationships) {
                relationships.belongsTo(
                        "blocker",
                        "USER_ID",
                        new UserMetadata(),
                        new Relationships.Getter<User, BlockedUser>() {
                            @Override
                            public User get(BlockedUser model) {
                                return model.getBlocker();
                            }

                        },
                        new Relationships.Setter<User, BlockedUser>() {
                            @Override
                            public void set(BlockedUser model, User object) {
                                model.setBlocker(object);
                            }
                        });
                relationships.belongsTo(
                        "blocked",
                        "BLOCKED_USER_ID",
                        new UserMetadata(),
                        new Relationships.Getter<User, BlockedUser>() {
                            @Override
                            public User get(BlockedUser model) {
                                return model.getBlocked();
                            }

                        },
                        new Relationships.Setter<User, BlockedUser>() {
                            @Override
                            public void set(BlockedUser model, User object) {
                                model.setBlocked(object);
                            }
                        });
            }
        });
    }

    @Override
    public String table() {
        return "blocked_users";
    }

    @Override
    public String[] columns() {
        return BlockedUser.ALL_COLUMNS;
    }

    /**
     * A new mapper carrying the given prefix is made on every call.
     */
    @Override
    public ReadMapper<BlockedUser> readMapper(String prefix) {
        return new BlockedUserReadMapper(prefix);
    }

    @Override
    public WriteMapper<BlockedUser> writeMapper() {
        return new BlockedUserWriteMapper();
    }

    @Override
    public BlockedUser create() {
        return new BlockedUser();
    }

    /**
     * The first and second columns must stay aligned with the first and second getters below, and
     * with the (USER_ID, BLOCKED_USER_ID) order of the unique index in Migration1. Swapping only
     * one side would pair the blocker column with the blocked user.
     */
    @Override
    public String getFirstManyToManyColumn() {
        return "USER_ID";
    }

    @Override
    public String getSecondManyToManyColumn() {
        return "BLOCKED_USER_ID";
    }

    /**
     * Returns the blocker model as the first side, matching USER_ID. The second getter below
     * returns the blocked model, matching BLOCKED_USER_ID.
     */
    @Override
    public Relationships.Getter<Model, BlockedUser> getFirstManyToManyGetter() {
        return new Relationships.Getter<Model, BlockedUser>() {
            @Override
            public Model get(BlockedUser model) {
                return model.getBlocker();
            }
        };
    }

    @Override
    public Relationships.Getter<Model, BlockedUser> getSecondManyToManyGetter() {
        return new Relationships.Getter<Model, BlockedUser>() {
            @Override
            public Model get(BlockedUser model) {
                return model.getBlocked();
            }
        };
    }
}
