/*
 * One user's interaction with one spray: open times, liked, deleted and interacted flags, plus the
 * spray and user links. It extends Model directly rather than Room, and no accessor calls
 * failIfStub, so every field can be read and written even when the object is a stub.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

public class SprayInteraction extends Model<SprayInteraction> {

    /**
     * Defaults to 0 when never set.
     */
    private long firstOpen, secondOpen;
    private boolean liked, deleted, interacted;
    private Spray spray;
    private User user;

    /**
     * The base ID column followed by these seven.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(Model.ALL_COLUMNS, new String[]{"SPRAY_ID", "USER_ID", "FIRST_OPEN", "SECOND_OPEN", "LIKED", "DELETED", "INTERACTED"});

    @Override
    public ModelMetadata<SprayInteraction> getMetadata() {
        // Builds a new SprayInteractionMetadata on every call, including the call that setId
        // makes.
        return new SprayInteractionMetadata();
    }

    public long getFirstOpen() {
        return firstOpen;
    }

    public void setFirstOpen(long firstOpen) {
        this.firstOpen = firstOpen;
    }

    public long getSecondOpen() {
        return secondOpen;
    }

    public void setSecondOpen(long secondOpen) {
        this.secondOpen = secondOpen;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns the value stored by setSpray.
     */
    public Spray syreNor() {
        return spray;
    }

    public void setSpray(Spray spray) {
        this.spray = spray;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isInteracted() {
        return interacted;
    }

    public void setInteracted(boolean interacted) {
        this.interacted = interacted;
    }
}
