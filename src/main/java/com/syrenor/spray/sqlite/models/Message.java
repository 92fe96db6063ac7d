/*
 * Holds a synced chat message: text, sender, room, media details, an optional location,
 * attachments and flags. Most accessors call failIfStub before touching a field, but the
 * attachment, thumbnail, spray-flag and info-flag accessors do not. Equality compares ids when
 * both messages have one and otherwise falls back to a strong content comparison. Because of that,
 * hashCode returns one constant for every message.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.util.StrongMessageComparator;
import com.syrenor.spray.util.Utils;

import java.util.Date;

public class Message extends SyncedModel<Message> {
/**
 * The synced base columns come first, then the message columns. ROOM_ID together with ROOM_TYPE
 * lets the room be either kind of room registered in MessageMetadata.
 */
public static final String[] ALL_COLUMNS = Utils.concat(
    SyncedModel.ALL_COLUMNS,
        new String[] { "TEXT", "SENDER_ID", "ROOM_ID", "ROOM_TYPE", "MEDIA_TYPE",
            "LOCATION_ID", "SEND_DATE", "LOCAL_IDENTIFIER", "ATTACHMENT",
            "ATTACHMENT_THUMBNAIL", "IS_SPRAY_MESSAGE", "MEDIA_SIZE", "MEDIA_COLOR" });

@Override
public ModelMetadata<Message> getMetadata() {
    return new MessageMetadata();
}

private String text;
private User sender;
private Room room;
private int mediaType;
private Location location;
private boolean isSprayMessage;
/**
 * This flag has no column in ALL_COLUMNS. isInfoMessage reports true for media type 4, whatever
 * this flag holds.
 */
private boolean isInfoMessage;
// Attachment
private Attachment attachment;
private Attachment attachmentThumbnail;

public String getText() {
    failIfStub();
    return text;
}

public void setText(String text) {
    failIfStub();
    this.text = text;
}

public User getSender() {
    failIfStub();
    return sender;
}

public void setSender(User sender) {
    failIfStub();
    this.sender = sender;
}

public Room getRoom() {
    failIfStub();
    return room;
}

public void setRoom(Room room) {
    failIfStub();
    this.room = room;
}

public int getMediaType() {
    failIfStub();
    return mediaType;
}

public void setMediaType(int mediaType) {
    failIfStub();
    this.mediaType = mediaType;
}

public Location getLocation() {
    failIfStub();
    return location;
}

public void setLocation(Location location) {
    failIfStub();
    this.location = location;
}

private Date sendDate;
public Date getSendDate() {
    failIfStub();
    return sendDate;
}
public void setSendDate(Date sendDate) {
    failIfStub();
    this.sendDate = sendDate;
}

/**
 * Like the thumbnail pair below, these accessors skip failIfStub, so they can be read or set on a
 * stub.
 */
public Attachment getAttachment() {
    return attachment;
}

public void setAttachment(Attachment attachment) {
    this.attachment = attachment;
}

private String localIdentifier;
public String getLocalIdentifier() {
    failIfStub();
    return localIdentifier;
}

public void setLocalIdentifier(String localIdentifier) {
    failIfStub();
    this.localIdentifier = localIdentifier;
}

public Attachment getAttachmentThumbnail() {
    return attachmentThumbnail;
}

public void setAttachmentThumbnail(Attachment attachmentThumbnail) {
    this.attachmentThumbnail = attachmentThumbnail;
}

public boolean isSprayMessage() {
    return isSprayMessage;
}

public void setSprayMessage(boolean sprayMessage) {
    isSprayMessage = sprayMessage;
}

private String mediaSize;
public String getMediaSize() {
    failIfStub();
    return mediaSize;
}
public void setMediaSize(String mediaSize) {
    failIfStub();
    this.mediaSize = mediaSize;
}
private String mediaColor;
public String getMediaColor() {
    failIfStub();
    return mediaColor;
}
public void setMediaColor(String mediaColor) {
    failIfStub();
    this.mediaColor = mediaColor;
}

public boolean isInfoMessage() {

    // For example, mediaType 4 with the flag false returns true; any other media type returns the
    // flag. Because getMediaType calls failIfStub, this call also fails on a stub.
    return getMediaType() == 4 ? true : isInfoMessage;
}

public void setIsInfoMessage(boolean infoMessage) {
 isInfoMessage = infoMessage;
}

@Override
public boolean equals(Object o) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;
    Message model = (Message)o;

    // An id of -1 means the message has no id yet, such as a message just composed locally. In
    // that case the ids cannot be compared, and StrongMessageComparator decides. Two messages that
    // both have ids are equal only when those ids match.
    boolean needToStrongEqual = getId() == -1 || model.getId() == -1;
    if ( needToStrongEqual ) {
        return StrongMessageComparator.strongEqual(this, model);
    } else {
        return getId() == model.getId();
    }
}

@Override
public int hashCode() {
    // Equality goes by id or by content, so no field is shared by all equal messages; every
    // message gets the same hash, which keeps hashCode consistent with equals.
    return Message.class.hashCode();
}
}
