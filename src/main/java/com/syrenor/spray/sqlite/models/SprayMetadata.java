/*
 * Maps Spray records to the sprays table and declares their links: six foreign keys pointing at
 * users, messages and a location; a has-many list of spray_users join rows; and a has-many-through
 * list of users reached via those rows. The overrides supply the table, columns, mappers and
 * factory to ModelMetadata.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.mappers.ReadMapper;
import com.syrenor.spray.sqlite.mappers.SprayReadMapper;
import com.syrenor.spray.sqlite.mappers.SprayWriteMapper;
import com.syrenor.spray.sqlite.mappers.WriteMapper;

public class SprayMetadata extends ModelMetadata<Spray> {

    public SprayMetadata() {
        defineRelationships(r -> {
            r.belongsTo("creator", "CREATOR_ID", new UserMetadata(), Room::getCreator, Room::setCreator);
            r.belongsTo("last_message", "LAST_MESSAGE_ID", new MessageMetadata(), Room::getLastMessage, Room::setLastMessage);
            r.belongsTo("last_message2", "LAST_MESSAGE_2_ID", new MessageMetadata(), Spray::getLastMessage2, Spray::setLastMessage2);
            r.belongsTo("sender", "SENDER_ID", new UserMetadata(), Room::getSender, Room::setSender);
            r.belongsTo("location", "LOCATION_ID", new LocationMetadata(), Spray::getLocation, Spray::setLocation);
            r.belongsTo("spray_message", "SPRAY_MESSAGE_ID", new MessageMetadata(), Spray::syreNorMessage, Spray::setSprayMessage);
            // Join rows are matched on their SPRAY_ID; the next link follows each row's USER_ID
            // into users and is given only a setter, so users can be filled in but are not read
            // back through it.
            r.hasMany("SPRAY_ID", new SprayUserMetadata(), Spray::syreNorUsers, Spray::setSprayUsers);
            r.hasManyThrough("SPRAY_ID", "USER_ID", new SprayUserMetadata(), new UserMetadata(), Spray::setUsers);
        });
    }

    @Override public String table() {return "sprays";}
    @Override public String[] columns() {return Spray.ALL_COLUMNS;}
    @Override public ReadMapper<Spray> readMapper(String prefix) {return new SprayReadMapper(prefix);}
    @Override public WriteMapper<Spray> writeMapper() {return new SprayWriteMapper();}
    @Override public Spray create() {return new Spray();}

}
