/*
 * Carries one bus message as an int type plus whichever payload that type needs: a room, a user,
 * contact lists, a room and message id pair, a view to zoom, or image paths and a colour. A sender
 * creates a BaseEventBuilder with the type, chains the setters the type calls for, and calls
 * build(). The constructor then copies each builder field into the event's final fields. A
 * receiver switches on getTypeOfEvent() and reads only the getters that type fills.
 */
package com.syrenor.spray.util;

import android.view.View;

import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.User;

import java.util.List;

/**
 * Immutable message posted on the event bus. The type says what happened; the other values are
 * set only by the builders of types that need them and are null or 0 otherwise.
 */
public class BaseEvent {

    /**
     * Decides which of the other fields carry meaning; the builder's only constructor takes it, so
     * every event has one.
     */
    private final int typeOfEvent;
    private final Room room;
    private final User selectedUser;
    /**
     * Holds 0 when selectedSetting was never called, so 0 can't tell "no setting" from a setting
     * numbered 0.
     */
    private final int selectedSettings;
    // No builder method sets typeOfDelete, so it reads 0.
    private int typeOfDelete;
    private final ContactUser contactUser;
    private final List<ContactUser> contactUserList;
    private final List<User> userList;
    private final String roomId;
    private final String messageId;
    private final View viewToZoom;
    private final String pathToImage;
    private final String pathToImageThumbnail;
    private final String imageBackgroundColor;

    /**
     * Copies every builder field except typeOfDelete. Lists and views are copied as references, so
     * a caller who later edits a passed list changes what every subscriber of this event reads.
     */
    private BaseEvent(BaseEventBuilder builder) {
        this.typeOfEvent = builder.typeOfEvent;
        this.room = builder.room;
        this.selectedUser = builder.selectedUser;
        this.selectedSettings = builder.selectedSettings;
        this.contactUser = builder.contactUser;
        this.contactUserList = builder.contactUserList;
        this.userList = builder.userList;
        this.roomId = builder.roomId;
        this.messageId = builder.messageId;
        this.viewToZoom = builder.viewToZoom;
        this.pathToImage = builder.pathToImage;
        this.pathToImageThumbnail = builder.pathToImageThumbnail;
        this.imageBackgroundColor = builder.imageBackgroundColor;
    }

    public int getTypeOfEvent() {
        return typeOfEvent;
    }

    public Room getRoom() {
        return room;
    }

    public User getSelectedUser() {
        return selectedUser;
    }

    public int getSelectedSettings() {
        return selectedSettings;
    }

    public int getTypeOfDelete() {
        return typeOfDelete;
    }

    public ContactUser getContactUser() {
        return contactUser;
    }

    public List<ContactUser> getContactUserList() {
        return contactUserList;
    }

    public List<User> getUserList() {
        return userList;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public View getViewToZoom() {
        return viewToZoom;
    }

    public String getPathToImage() {
        return pathToImage;
    }

    public String getPathToImageThumbnail() {
        return pathToImageThumbnail;
    }

    public String getImageBackgroundColor() {
        return imageBackgroundColor;
    }

    public static class BaseEventBuilder {
        private final int typeOfEvent;
        private Room room;
        private User selectedUser;
        private int selectedSettings;
        private ContactUser contactUser;
        private List<ContactUser> contactUserList;
        private List<User> userList;
        private String roomId;
        private String messageId;
        private View viewToZoom;
        private String pathToImage;
        private String pathToImageThumbnail;
        private String imageBackgroundColor;

        /**
         * The type is the one required value and is final, so a builder can never switch the type
         * of the events it makes.
         */
        public BaseEventBuilder(int typeOfEvent) {
            this.typeOfEvent = typeOfEvent;
        }

        public BaseEventBuilder room(Room room) {
            this.room = room;
            return this;
        }

        public BaseEventBuilder selectedUser(User user) {
            this.selectedUser = user;
            return this;
        }

        public BaseEventBuilder selectedSetting(int selectedSettings) {
            this.selectedSettings = selectedSettings;
            return this;
        }

        public BaseEventBuilder setContactUser(ContactUser contactUser) {
            this.contactUser = contactUser;
            return this;
        }

        public BaseEventBuilder setContactUserList(List<ContactUser> contactUserList) {
            this.contactUserList = contactUserList;
            return this;
        }

        public BaseEventBuilder setUserList(List<User> userList) {
            this.userList = userList;
            return this;
        }

        /**
         * Sets the room id and the message id in one call. Calling it again overwrites both, and a
         * null for either leaves that getter null.
         */
        public BaseEventBuilder setRoomAsReadId(String roomId, String messageId) {
            this.roomId = roomId;
            this.messageId = messageId;
            return this;
        }

        public BaseEventBuilder setViewToZoom(View viewToZoom) {
            this.viewToZoom = viewToZoom;
            return this;
        }

        /**
         * The thumbnail path comes first and the full image path second, the reverse of the field
         * order. Both are Strings, so swapped arguments at a call site still compile.
         */
        public BaseEventBuilder setImagePaths(String pathToImageThumbnail, String pathToImage) {
            this.pathToImageThumbnail = pathToImageThumbnail;
            this.pathToImage = pathToImage;
            return this;
        }

        public BaseEventBuilder setImageBackgroundColor(String imageBackgroundColor) {
            this.imageBackgroundColor = imageBackgroundColor;
            return this;
        }

        /**
         * Each call makes a new event from the builder's current values, so one builder can
         * produce several events that share the same payload objects.
         */
        public BaseEvent build() {
            return new BaseEvent(this);
        }
    }
}
