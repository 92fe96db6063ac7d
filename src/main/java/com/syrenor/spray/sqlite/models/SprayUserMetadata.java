/*
 * Describes the spray_users join table that ties sprays to users. The constructor registers
 * belongs-to links for both ends, the table overrides feed ModelMetadata, and the four
 * many-to-many overrides tell the base class which column and getter belong to each side: spray
 * first, user second.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.SprayUserReadMapper;
import com.syrenor.spray.sqlite.mappers.SprayUserWriteMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class SprayUserMetadata extends ManyToManyModelMetadata<SprayUser> {

    public SprayUserMetadata() {
        defineRelationships(r -> {
            r.belongsTo("user", "USER_ID", new UserMetadata(), RoomUser::getUser, RoomUser::setUser);
            r.belongsTo("spray", "SPRAY_ID", new SprayMetadata(), RoomUser::getRoom, RoomUser::setRoom);
        });
    }

    @Override public String table() {return "spray_users";}
    @Override public String[] columns() {return SprayUser.ALL_COLUMNS;}
    @Override public ReadMapper<SprayUser> readMapper(String prefix) {return new SprayUserReadMapper(prefix);}
    @Override public WriteMapper<SprayUser> writeMapper() {return new SprayUserWriteMapper();}
    @Override public SprayUser create() {return new SprayUser();}

    @Override public String getFirstManyToManyColumn() {return "SPRAY_ID";}
    @Override public String getSecondManyToManyColumn() {return "USER_ID";}
    /**
     * Both getters cast to RoomUser and return the objects set through the belongs-to links above;
     * their order must match the first and second columns.
     */
    @Override public Relationships.Getter<Model, SprayUser> getFirstManyToManyGetter() {return (u) -> ((RoomUser) u).getRoom();}
    @Override public Relationships.Getter<Model, SprayUser> getSecondManyToManyGetter() {return (u) -> ((RoomUser) u).getUser();}

}
