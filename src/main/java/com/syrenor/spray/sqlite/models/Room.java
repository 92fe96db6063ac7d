/*
 * Abstract synced model for room-like records, holding the last message, sender, creator, send
 * date and count of people in range. Every accessor calls failIfStub, so none of these fields can
 * be read or written on a stub.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

import java.util.Date;

public abstract class Room<T extends Room<T>> extends SyncedModel<T> {

    private Message lastMessage;
    private User sender, creator;
    private Date sendDate;
    /**
     * Defaults to 0 when never set.
     */
    private int numberOfPeopleInRange;


    /**
     * Hides the parent field and holds SyncedModel's columns followed by these five; subclasses
     * append to this list.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(SyncedModel.ALL_COLUMNS, new String[]{"LAST_MESSAGE_ID", "SENDER_ID", "CREATOR_ID", "SEND_DATE", "NUMBER_OF_PEOPLE_IN_RANGE"});

    public Message getLastMessage() {
        failIfStub();
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        failIfStub();
        this.lastMessage = lastMessage;
    }

    public User getSender() {
        failIfStub();
        return sender;
    }

    public void setSender(User sender) {
        failIfStub();
        this.sender = sender;
    }

    public Date getSendDate() {
        failIfStub();
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        failIfStub();
        this.sendDate = sendDate;
    }

    public User getCreator() {
        failIfStub();
        return creator;
    }

    public void setCreator(User creator) {
        failIfStub();
        this.creator = creator;
    }

    public int getNumberOfPeopleInRange() {
        failIfStub();
        return numberOfPeopleInRange;
    }

    public void setNumberOfPeopleInRange(int numberOfPeople) {
        failIfStub();
        this.numberOfPeopleInRange = numberOfPeople;
    }
}
