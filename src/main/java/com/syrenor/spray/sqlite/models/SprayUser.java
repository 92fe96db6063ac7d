/*
 * Holds one spray_users join row, reusing RoomUser with Spray as its room type.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

public class SprayUser extends RoomUser<Spray, SprayUser> {
    /**
     * The base Model columns come first, followed by the two join keys.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(Model.ALL_COLUMNS, new String[] {"SPRAY_ID", "USER_ID"});

    @Override
    public ManyToManyModelMetadata<SprayUser> getMetadata() {
        return new SprayUserMetadata();
    }
}
