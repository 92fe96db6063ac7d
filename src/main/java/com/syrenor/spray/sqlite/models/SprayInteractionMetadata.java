/*
 * Describes how SprayInteraction records map to the spray_interactions table. The constructor
 * registers two belongs-to links, to a user and to a spray, and the overrides hand the table name,
 * column list, read and write mappers and a blank-object factory to the shared ModelMetadata base.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.SprayInteractionReadMapper;
import com.syrenor.spray.sqlite.mappers.SprayInteractionWriteMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class SprayInteractionMetadata extends ModelMetadata<SprayInteraction> {

    public SprayInteractionMetadata() {
        // Each link pairs a relation name and foreign-key column with the target's metadata, plus
        // the getter and setter used to reach that related object.
        defineRelationships(r -> {
            r.belongsTo("user", "USER_ID", new UserMetadata(), SprayInteraction::getUser, SprayInteraction::setUser);
            r.belongsTo("spray", "SPRAY_ID", new SprayMetadata(), SprayInteraction::syreNor, SprayInteraction::setSpray);
        });
    }

    @Override public String table() {return "spray_interactions";}
    @Override public String[] columns() {return SprayInteraction.ALL_COLUMNS;}
    @Override public ReadMapper<SprayInteraction> readMapper(String prefix) {return new SprayInteractionReadMapper(prefix);}
    @Override public WriteMapper<SprayInteraction> writeMapper() {return new SprayInteractionWriteMapper();}
    @Override public SprayInteraction create() {return new SprayInteraction();}

}
