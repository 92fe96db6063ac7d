/*
 * Typed accessors for a Parse "Message" object, mapping each property to a named field such as
 * text, sender, room, media metadata, location and attached files. The static getFile and
 * getAttachmentFromParseFile convert between the app's Attachment model and Parse files: outgoing
 * bytes become a ParseFile, and an incoming file becomes an Attachment holding only the file's
 * URL.
 */
package com.syrenor.spray.api.parse;

import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.util.Utils;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Message")
public class ParseMessage extends ParseObject {

    public String getText() {
        return getString("text");
    }

    public void setText(String msg) {
        put("text", msg);
    }

    public UserParse getSender() {
        return (UserParse) getParseObject("sender");
    }

    public void setLocalIdentifier(String localIdentifier) {
        put("localIdentifier", localIdentifier);
    }

    public String getLocalIdentifier() {
        return getString("localIdentifier");
    }

    public void setSender(UserParse userParse) {
        put("sender", userParse);
    }

    public ParseRoom getRoom() {
        return (ParseRoom) getParseObject("room");
    }

    public void setRoom(ParseRoom parseRoom) {
        put("room", parseRoom);
    }

    public void setMediaSize(String size) {
        put("mediaSize", size);
    }

    public String getMediaSize() {
        return getString("mediaSize");
    }

    public void setMediaColor(String color) {
        put("mediaColor", color);
    }

    public String getMediaColor() {
        return getString("mediaColor");
    }

    public ParseFile getFile() {
        return getParseFile("file");
    }

    public void setThumbnailFile(ParseFile parseFile) {
        // A null file is ignored, so this setter never clears a thumbnail that was set before.
        if (parseFile != null) {
            put("fileThumbnail", parseFile);
        }
    }

    public ParseFile getThumbnailFile() {
        return getParseFile("fileThumbnail");
    }

    public void setFile(ParseFile parseFile) {
        // As with the thumbnail, null leaves any existing file in place.
        if (parseFile != null) {
            put("file", parseFile);
        }
    }

    public int getMediaType() {
        // getInt gives 0 when the field is unset.
        return getInt("mediaType");
    }

    public void setMediaType(int type) {
        put("mediaType", type);
    }

    public ParseLocation getLocation() {
        return (ParseLocation)getParseObject("location");
    }

    public void setLocation(ParseLocation location) {
        put("location", location);
    }

    public Date getSendDate() {
        return getDate("sendDate");
    }

    public void setSendDate(Date sendDate) {
        put("sendDate", sendDate);
    }

    public void setUpdatedAtDate(Date updatedAt) {
        put("updatedAt", updatedAt);
    }

    public void setCreatedAtDate(Date createdAt) {
        put("createdAt", createdAt);
    }


    public boolean isSprayMessage() {
        return getBoolean("isSprayMessage");
    }

    public void setSprayMessage(boolean isSprayMessage) {
        // Only true is written; false leaves the field unset, which isSprayMessage reads as false
        // through getBoolean's default.
        if (isSprayMessage) {
            put("isSprayMessage", isSprayMessage);
        }
    }

    public static ParseFile getFile(Attachment attachment) {
        // Without an attachment or its bytes there is nothing to upload, so null is returned;
        // otherwise the bytes are wrapped under the shared default file name.
        return (attachment != null && attachment.getBytes() != null) ? new ParseFile(Utils.DEFAULT_FILE_NAME, attachment.getBytes()) : null;
    }

    public Attachment getAttachmentFromParseFile(boolean getThumbnail) {
        Attachment attachment = new Attachment();
        // The flag picks the thumbnail or the full file; if that file is missing the result is
        // null, otherwise a new Attachment carries just its URL.
        ParseFile parseFile = getThumbnail ? getThumbnailFile() : getFile();
        if (parseFile == null) {
            attachment = null;
        } else {
            attachment.setUrl(parseFile.getUrl());
        }
        return attachment;
    }
}
