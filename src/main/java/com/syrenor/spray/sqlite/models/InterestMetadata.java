/*
 * Describes how Interest rows are stored: the interests table, the column list taken from
 * Interest, the read and write mappers, and new empty instances. The constructor registers one
 * has-many link to user-interest rows keyed by INTEREST_ID, loaded and stored through the model's
 * usersInterest getter and setter.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.InterestReadMapper;
import com.syrenor.spray.sqlite.mappers.InterestWriteMapper;
import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class InterestMetadata extends ModelMetadata<Interest> {
public InterestMetadata() {
    defineRelationships(relationships -> {
            relationships.hasMany("INTEREST_ID", new UserInterestMetadata(),
                model -> model.getUsersInterest(),
                (model, o) -> model.setUsersInterest(o));
        });
}

public String table() {
    return "interests";
}

public String[] columns() {
    return Interest.ALL_COLUMNS;
}

public ReadMapper<Interest> readMapper(String table) {
    return new InterestReadMapper(table);
}

public WriteMapper<Interest> writeMapper() {
    return new InterestWriteMapper();
}

public Interest create() {
    return new Interest();
}
}
