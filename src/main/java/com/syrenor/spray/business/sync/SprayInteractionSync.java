/*
 * Records a user's like, delete or timeout of a spray in the local interaction store and then
 * reports the same action through a remote call. Each method writes the local state first and the
 * remote call second. Delete and timeout store the same local deleted state and differ only in
 * which remote method follows.
 */
package com.syrenor.spray.business.sync;

import android.content.Context;

import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.sqlite.daos.SprayDao;
import com.syrenor.spray.sqlite.daos.SprayInteractionDao;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;

public class SprayInteractionSync extends Sync {
    private RoomApi roomApi;
    private SprayInteractionDao sprayInteractionDao;
    private SprayDao sprayDao;

    @Inject
    public SprayInteractionSync(SprayInteractionDao sprayInteractionDao, RoomApi roomApi, SprayDao sprayDao) {
        this.roomApi = roomApi;
        this.sprayInteractionDao = sprayInteractionDao;
        this.sprayDao = sprayDao;
    }

    /**
     * The local liked flag is set before the remote call, so it stays set even if that call fails.
     */
    public void joinSpray(Spray spray, User user, Context context) {
        sprayInteractionDao.setSprayAsLiked(spray, user);
        CloudCode.markRoomAsLiked(spray.getServerId(), context);
    }

    public void deleteSpray(Spray spray, User user) {
        sprayInteractionDao.setSprayAsDeleted(spray, user);
        roomApi.addPeopleInRangeDeleted(spray, user);
    }

    /**
     * Locally a timeout is stored exactly like a manual delete; only the remote call tells the two
     * apart.
     */
    public void sprayTimeout(Spray spray, User user) {
        sprayInteractionDao.setSprayAsDeleted(spray, user);
        roomApi.addPeopleInRangeAutoDeleted(spray, user);
    }
}
