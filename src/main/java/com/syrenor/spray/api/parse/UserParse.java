/*
 * Typed accessors for the Parse "_User" class, each reading or writing one fixed column of the
 * underlying ParseUser through getString, getInt, getBoolean, getParseFile, getParseObject or
 * getRelation. Profile fields, settings, counters, images, the last-location pointer and the
 * friend and blocked relations all follow this pattern. Equality and hashing go by object id, so
 * hash-based collections treat two instances with the same id as one user. isDataAvailable also
 * answers true when the createdFromModel flag is set.
 */
package com.syrenor.spray.api.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseRelation;
import com.parse.ParseUser;

@ParseClassName("_User")
public class UserParse extends ParseUser {

    /**
     * When true, isDataAvailable reports data as present even if Parse has not fetched the object.
     */
    private boolean createdFromModel = false;

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public void setPhoneNumber(String newValue) {
        put("phoneNumber", newValue);
    }

    public String getGender() {
        return getString("gender");
    }

    public void setGender(String newValue) {
        put("gender", newValue);
    }

    public String getFacebookId() {
        return getString("facebookId");
    }

    public void setFacebookId(String newValue) {
        put("facebookId", newValue);
    }

    public String getTwitterId() {
        return getString("twitterId");
    }

    public void setTwitterId(String newValue) {
        put("twitterId", newValue);
    }

    /**
     * Email is kept in the "emailAddress" column rather than ParseUser's built-in email column,
     * and both accessors are overridden to match.
     */
    @Override
    public String getEmail() {
        return getString("emailAddress");
    }

    @Override
    public void setEmail(String newValue) {
        put("emailAddress", newValue);
    }

    public String getAuthType() {
        return getString("authType");
    }

    public void setAuthType(String newValue) {
        put("authType", newValue);
    }

    public String getCountryCode() {
        return getString("countryCode");
    }

    public void setCountryCode(String newValue) {
        put("countryCode", newValue);
    }

    public String getCountrySymbol() {
        return getString("countrySymbol");
    }

    public void setCountrySymbol(String newValue) {
        put("countrySymbol", newValue);
    }

    public String getDisplayName() {
        return getString("displayName");
    }

    public void setDisplayName(String value) {
        put("displayName", value);
    }

    public String getAbout() {
        return getString("about");
    }

    public void setAbout(String value) {
        put("about", value);
    }

    public ParseFile getImageThumbnail() {
        // The thumbnail lives in the "imageInbox" column.
        return getParseFile("imageInbox");
    }

    public void setImageThumbnail(ParseFile file) {
        put("imageInbox", file);
    }

    public ParseFile getImage() {
        return getParseFile("image");
    }

    public void setImage(ParseFile file) {
        put("image", file);
    }

    public ParseLocation getLastLocation() {
        // Returns the pointer as stored; whether its fields are loaded depends on how this user
        // was fetched.
        return (ParseLocation) getParseObject("lastLocation");
    }

    /**
     * getInt yields 0 when the column is unset, so a missing range reads as 0.
     */
    public int syreNorRangeIncoming() {
        return getInt("settingsSprayRangeIncoming");
    }

    public void setSprayRangeIncoming(int newValue) {
        put("settingsSprayRangeIncoming", newValue);
    }

    public int syreNorRangeOutgoing() {
        return getInt("settingsSprayRangeOutgoing");
    }

    public void setSprayRangeOutgoing(int newValue) {
        put("settingsSprayRangeOutgoing", newValue);
    }

    /**
     * Stored as an int, unlike the boolean settings flags around it.
     */
    public void setPhoneShare(int newValue) {
        put("settingsPhoneShare", newValue);
    }

    public boolean isPushNotifications() {
        return getBoolean("settingsPushNotifications");
    }

    public void setPushNotifications(boolean newValue) {
        put("settingsPushNotifications", newValue);
    }

    public boolean isDisabled(){
        return getBoolean("isDisabled");
    }

    public boolean isPushNotificationMessagePreview() {
        return getBoolean("settingsPushNotificationsMessagePreview");
    }

    public void setPushNotificationMessagePreview(boolean newValue) {
        put("settingsPushNotificationsMessagePreview", newValue);
    }

    public boolean isPushNotificationVibrate() {
        return getBoolean("settingsPushNotificationsVibrate");
    }

    public void setPushNotificationVibrate(boolean newValue) {
        put( "settingsPushNotificationsVibrate", newValue);
    }

    public void setRangeIncomingIsMax(boolean newValue) {
        put("settingsSprayRangeIncomingIsMax", newValue);
    }

    public void setRangeOutgoingIsMax(boolean newValue) {
        put("settingsSprayRangeOutgoingIsMax", newValue);
    }

    public boolean isPushNotificationSound() {
        return getBoolean("settingsPushNotificationsSound");
    }

    public void setPushNotificationSound(boolean newValue) {
        put("settingsPushNotificationsSound", newValue);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Only exact UserParse or ParseUser instances can compare equal; any other subclass
        // returns false even with the same id. Example: a UserParse with id "a1" equals a
        // ParseUser with id "a1", but not a UserParse with id "b2".
        if (other.getClass() == UserParse.class || other.getClass() == ParseUser.class) {
            String currentId = this.getObjectId();
            String otherId = ((ParseUser) other).getObjectId();
            // Precondition: this user has an object id, since equals is called on it.
            return currentId.equals(otherId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: users with the same object id get the same hash. It needs an object id
        // as well.
        return getObjectId().hashCode();
    }

    public ParseRelation<UserParse> getFriends() {
        return getRelation("friends");
    }

    public ParseRelation<UserParse> getBlockedUsers() {
        return getRelation("usersBlocked");
    }

    public int getNumberOfFollowers() {
        return getInt("numberOfFollowers");
    }

    public int getNumberOfFollowing() {
        return getInt("numberOfFollowing");
    }

    public boolean isVerified() {
        return getBoolean("isVerified");
    }

    public int getProfileType() {
        return getInt("profileType");
    }

    @Override
    public boolean isDataAvailable() {
        // Setting the flag makes the object count as loaded even when Parse has not fetched it.
        return super.isDataAvailable() || createdFromModel;
    }
}
