package com.syrenor.spray.sqlite.models;

/**
 * Join row between a room and a user. Subclasses name the room type and supply their table's
 * columns and metadata.
 */
public abstract class RoomUser<R extends Room<R>, T extends RoomUser<R, T>> extends ManyToManyModel<T> {
    private R room;
    private User user;

    public R getRoom() {
        return room;
    }

    public void setRoom(R room) {
        this.room = room;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
