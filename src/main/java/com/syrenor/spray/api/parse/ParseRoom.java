/*
 * Typed view of a Parse "Room" object, with each property read and written through a fixed string
 * key. Some keys differ from the method names: the last message is stored under "message",
 * syreNorMessage reads "sprayMessage", and the new range is stored under "rangeInMetersNew".
 * Related objects are cast to the app's Parse subclasses, and the room type is stored as an enum
 * ordinal.
 */
package com.syrenor.spray.api.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ParseClassName("Room")
public class ParseRoom extends ParseObject {

    public String getTweetId() {
        return getString("tweetId");
    }

    public void setTweetId(String tweetId) {
        put("tweetId", tweetId);
    }

    public String getAppLink() {
        return getString("appLink");
    }

    public void setAppLink(String appLink) {
        put("appLink", appLink);
    }

    public String getChatName() {
        return getString("chatName");
    }

    public void setChatName(String get) {
        put("chatName", get);
    }

    public int getNumberOfPeopleInRange() {
        return getInt("numberOfPeopleInRange");
    }

    public void setNumberOfPeopleInRange(int get) {
        put("numberOfPeopleInRange", get);
    }

    public ParseLocation getLocation() {
        return (ParseLocation)getParseObject("location");
    }

    public void setLocation(ParseLocation get) {
        put("location", get);
    }

    /**
     * The key is "message", not "lastMessage"; the include path "room.message.sender" in
     * ParseMessageApi depends on it.
     */
    public ParseMessage getLastMessage() {
        return (ParseMessage)getParseObject("message");
    }

    public void setLastMessage(ParseObject lastMessage) {
        put("message", lastMessage);
    }

    public ParseMessage getLastMessage2() {
        return (ParseMessage)getParseObject("lastMessage2");
    }

    public void setLastMessage2(ParseObject lastMessage) {
        put("lastMessage2", lastMessage);
    }

    public ParseMessage syreNorMessage() {
        return (ParseMessage)getParseObject("sprayMessage");
    }

    public void setSprayMessage(ParseObject sprayMessage) {
        put("sprayMessage", sprayMessage);
    }

    public int getNumberOfPeopleJoined() {
        return getInt("numberOfPeopleJoined");
    }

    public void setNumberOfPeopleJoined(int numberOfPeopleJoined) {
        put("numberOfPeopleJoined", numberOfPeopleJoined);
    }

    /**
     * Builds a new list: a missing field gives an empty list, and entries that are not UserParse
     * are dropped. Changes to the returned list are not stored unless passed to setPeopleInRange.
     */
    public List<UserParse> getPeopleInRange() {
        List<Object> list = getList("peopleInRange");
        List<UserParse> castedList = new ArrayList<>();
        if (list == null) {
            return castedList;
        }
        for (Object user : list) {
            if (user instanceof UserParse) {
                castedList.add((UserParse)user);
            }
        }
        return castedList;
    }

    public void setPeopleInRange(List<UserParse> peopleInRange) {
        put("peopleInRange", peopleInRange);
    }

    /**
     * Reads the same key that setRangeNew writes.
     */
    public int getNewRange() {
        return getInt("rangeInMetersNew");
    }

    public void setHiddenInProfile(boolean bool) {
        put("isHiddenInProfile", bool);
    }

    public boolean isHiddenInProfile() {

        return getBoolean("isHiddenInProfile");
    }

    public void setRangeNew(int range) {
        put("rangeInMetersNew", range);
    }

    public boolean isRangeMax() {
        return getBoolean("rangeIsMax");
    }

    public void setRangeMax(boolean max) {
        put("rangeIsMax", max);
    }

    /**
     * The stored user is cast to UserParse; the cast fails if the object is not that subclass.
     */
    public UserParse getSender() {
        return (UserParse) getParseUser("sender");
    }

    public void setSender(UserParse sender) {
        put("sender", sender);
    }

    public UserParse getCreator() {
        return (UserParse) getParseUser("creator");
    }

    public void setCreator(UserParse get) {
        put("creator", get);
    }

    public Date getSendDate() {
        return getDate("sendDate");
    }

    public void setSendDate(Date date) {
        put("sendDate", date);
    }

    /**
     * Stored by ordinal (SPRAY 0, GROUP_CHAT 1, PRIVATE_ROOM 2), so reordering or inserting
     * constants changes what existing rooms mean.
     */
    public enum RoomType {
        SPRAY,
        GROUP_CHAT,
        PRIVATE_ROOM
    }

    public RoomType getRoomType() {
        // The stored int indexes values() directly, so a value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return RoomType.values()[getInt("roomType")];
    }

    public void setRoomType(RoomType roomType) {
        put("roomType", roomType.ordinal());
    }
}
