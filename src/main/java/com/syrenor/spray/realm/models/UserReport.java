/*
 * Report linking a reporting user, a reported user and a room. Every accessor first calls
 * failIfStub, so any use on a stub instance throws IllegalStateException.
 */
package com.syrenor.spray.realm.models;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.sqlite.models.Room;

public class UserReport extends Model {
    private UserParse userParse;
    private UserParse userParseReported;
    private Room room;

    public UserParse getUser() {
        failIfStub();
        return userParse;
    }

    public void setUser(UserParse user) {
        failIfStub();
        this.userParse = user;
    }

    public UserParse getUserReported() {
        failIfStub();
        return userParseReported;
    }

    public void setUserReported(UserParse userReported) {
        failIfStub();
        this.userParseReported = userReported;
    }

    public Room getRoom() {
        failIfStub();
        return room;
    }
}
