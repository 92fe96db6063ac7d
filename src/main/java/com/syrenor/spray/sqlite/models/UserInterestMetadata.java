/*
 * Describes the user_interests join table that links users to interests: its columns, mappers,
 * factory and two belongsTo links. The constructor registers user through USER_ID and interest
 * through INTEREST_ID, and the many-to-many accessors repeat the same pairing, with user first and
 * interest second.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.UserInterestReadMapper;
import com.syrenor.spray.sqlite.mappers.UserInterestWriteMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class UserInterestMetadata extends ManyToManyModelMetadata<UserInterest> {
    public UserInterestMetadata() {
        // Each belongsTo names the relation, its foreign-key column, the target's metadata and
        // getter and setter lambdas that cast the generic model to UserInterest. Passing any other
        // model type throws ClassCastException.
        this.defineRelationships(relationships -> {
            relationships.belongsTo(
                "user", "USER_ID",
                new UserMetadata(),
                model -> ((UserInterest) model).getUser(),
                (model, value) -> ((UserInterest) model).setUser((User) value)
            );
            relationships.belongsTo(
                "interest", "INTEREST_ID",
                new InterestMetadata(),
                model -> ((UserInterest) model).getInterest(),
                (model, value) -> ((UserInterest) model).setInterest((Interest) value)
            );
        });
    }

    @Override
    public String table() {
        return "user_interests";
    }

    @Override
    public String[] columns() {
        return UserInterest.ALL_COLUMNS;
    }

    @Override
    public ReadMapper<UserInterest> readMapper(String tableAlias) {
        return new UserInterestReadMapper(tableAlias);
    }

    @Override
    public WriteMapper<UserInterest> writeMapper() {
        return new UserInterestWriteMapper();
    }

    @Override
    public UserInterest create() {
        return new UserInterest();
    }

    /**
     * Must stay in step with getFirstManyToManyGetter and the USER_ID belongsTo above; changing
     * only one side would pair this column with the interest instead of the user.
     */
    @Override
    public String getFirstManyToManyColumn() {
        return "USER_ID";
    }

    @Override
    public String getSecondManyToManyColumn() {
        return "INTEREST_ID";
    }

    @Override
    public Relationships.Getter<Model, UserInterest> getFirstManyToManyGetter() {
        return model -> ((UserInterest) model).getUser();
    }

    @Override
    public Relationships.Getter<Model, UserInterest> getSecondManyToManyGetter() {
        return model -> ((UserInterest) model).getInterest();
    }
}
