/*
 * Spray model built on Room, adding its own message, range, visibility flags, a link, a tweet id,
 * a second last message, a join count, a location and a receive time. Most accessors refuse stubs
 * through failIfStub, but those for the users, the spray users, the app link and the receive time
 * do not, so those fields work on stubs too.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.util.Utils;

import java.util.Date;

public class Spray extends Room<Spray> {

    private boolean isHiddenInProfile, isRangeMax;
    private String appLink, tweetId;
    private int rangeNew, numberOfPeopleJoined;
    /**
     * lastMessage2 is kept apart from Room's lastMessage and has its own LAST_MESSAGE_2_ID column.
     */
    private Message sprayMessage, lastMessage2;
    private Location location;
    private HasMany<User> users;
    /**
     * Raw HasMany, so its element type is not checked.
     */
    private HasMany sprayUsers;
    private Date receivedAt;


    /**
     * Room's columns followed by these ten.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(Room.ALL_COLUMNS, new String[]{"SPRAY_MESSAGE_ID", "RANGE", "IS_RANGE_MAX", "IS_HIDDEN_IN_PROFILE", "TWEET_ID", "APP_LINK", "LAST_MESSAGE_2_ID", "NUMBER_OF_PEOPLE_JOINED", "LOCATION_ID", "RECEIVED_AT"});

    /**
     * No stub check, so a stub can carry this collection.
     */
    public HasMany<User> getUsers() {
        return users;
    }

    public void setUsers(HasMany<User> users) {
        this.users = users;
    }

    public boolean isHiddenInProfile() {
        failIfStub();
        return isHiddenInProfile;
    }

    public void setIsHiddenInProfile(boolean isHiddenInProfile) {
        failIfStub();
        this.isHiddenInProfile = isHiddenInProfile;
    }

    /**
     * Returns the value stored by setSprayMessage.
     */
    public Message syreNorMessage() {
        failIfStub();
        return sprayMessage;
    }

    public void setSprayMessage(Message sprayMessage) {
        failIfStub();
        this.sprayMessage = sprayMessage;
    }

    public String getTweetId() {
        failIfStub();
        return tweetId;
    }

    public void setTweetId(String tweetId) {
        failIfStub();
        this.tweetId = tweetId;
    }

    /**
     * Unlike most accessors here, this pair skips failIfStub.
     */
    public String getAppLink() { return appLink; }

    public void setAppLink(String appLink) { this.appLink = appLink; }

    public int getRangeNew() {
        failIfStub();
        return rangeNew;
    }

    public void setRangeNew(int rangeNew) {
        failIfStub();
        this.rangeNew = rangeNew;
    }

    public boolean isRangeMax() {
        failIfStub();
        return isRangeMax;
    }

    public void setRangeMax(boolean isRangeMax) {
        failIfStub();
        this.isRangeMax = isRangeMax;
    }

    public Location getLocation() {
        failIfStub();
        return location;
    }

    public void setLocation(Location location) {
        failIfStub();
        this.location = location;
    }

    public Message getLastMessage2() {
        failIfStub();
        return lastMessage2;
    }

    public void setLastMessage2(Message lastMessage2) {
        failIfStub();
        this.lastMessage2 = lastMessage2;
    }

    public int getNumberOfPeopleJoined() {
        failIfStub(); return numberOfPeopleJoined;
    }

    public void setNumberOfPeopleJoined(int numberOfPeopleJoined) {
        failIfStub(); this.numberOfPeopleJoined = numberOfPeopleJoined;
    }

    /**
     * Returns the value stored by setSprayUsers, with no stub check.
     */
    public HasMany syreNorUsers() {
        return sprayUsers;
    }

    public void setSprayUsers(HasMany sprayUsers) {
        this.sprayUsers = sprayUsers;
    }

    @Override
    public ModelMetadata<Spray> getMetadata() {
        // Builds a new SprayMetadata on every call, including the call that setId makes.
        return new SprayMetadata();
    }

    /**
     * No stub check, so the receive time works on stubs.
     */
    public Date getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }
}
