/*
 * Holds one user row for the SQLite layer, on top of SyncedModel's server id, timestamps and
 * partial-download flag. Each scalar field, including the lastLocation link, has a matching name
 * in ALL_COLUMNS, while the HasMany fields have none and only carry related records set from
 * outside. Join-record lists (sprayUsers, chatUsers, followedUsersAsFollowed/AsFollower,
 * userInterest, blockedUsers) sit beside lists of the records they reach (sprays, chats, interest,
 * followed, followers, blocked), and nothing in the class keeps a pair in step. getMetadata
 * supplies the UserMetadata that SyncedModel.toServerRelationObject uses to create a bare User.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.util.Utils;

public class User extends SyncedModel<User> {
    /**
     * Hides SyncedModel.ALL_COLUMNS and appends 26 user column names after the inherited Model and
     * server columns. The relation fields have no entry here, so adding a stored field also means
     * adding its name to this array.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(
        SyncedModel.ALL_COLUMNS,
        new String[]{
            "DISPLAY_NAME",
            "COUNTRY_CODE",
            "COUNTRY_SYMBOL",
            "ABOUT",
            "IMAGE",
            "IMAGE_THUMBNAIL",
            "LAST_LOCATION_ID",
            "IS_NOTIFICATION_ENABLE",
            "IS_NOTIFICATION_VIBRATE",
            "IS_NOTIFICATION_SOUND",
            "IS_NOTIFICATION_MESSAGE_PREVIEW",
            "RANGE_OUTGOING",
            "RANGE_INCOMING",
            "IS_RANGE_OUTGOING_MAX",
            "IS_RANGE_INCOMING_MAX",
            "IS_DISABLED",
            "NUMBER_OF_FOLLOWERS",
            "NUMBER_OF_FOLLOWING",
            "IS_VERIFIED",
            "GENDER",
            "FACEBOOK_ID",
            "TWITTER_ID",
            "EMAIL_ADDRESS",
            "PHONE_NUMBER",
            "AUTH_TYPE",
            "PROFILE_TYPE"
        }
    );

    private String displayName;
    private String countryCode;
    private String countrySymbol;
    private String about;
    /**
     * Image and thumbnail are Attachment objects from the realm models package rather than SQLite
     * models, though each has its own IMAGE or IMAGE_THUMBNAIL column name.
     */
    private Attachment image;
    private Attachment imageThumbnail;
    /**
     * Held as a whole Location object, while its column is named LAST_LOCATION_ID.
     */
    private Location lastLocation;
    private boolean isNotificationEnable;
    private boolean isNotificationVibrate;
    private boolean isNotificationSound;
    private boolean isNotificationMessagePreview;
    /**
     * Each range int has a companion boolean (isRangeOutgoingMax, isRangeIncomingMax) with its own
     * column; the class sets them independently and never checks one against the other.
     */
    private int rangeOutgoing;
    private int rangeIncoming;
    private boolean isRangeOutgoingMax;
    private boolean isRangeIncomingMax;
    private boolean isDisabled;
    /**
     * Stored counts with their own columns. They are not derived from the followers or followed
     * lists, so changing those lists leaves these numbers as they were.
     */
    private int numberOfFollowers;
    private int numberOfFollowing;
    private boolean isVerified;
    /**
     * profileType is an int, while gender and authType are Strings; the class puts no limit on
     * their values.
     */
    private int profileType;
    private String gender;
    private String facebookId;
    private String twitterId;
    private String emailAddress;
    private String phoneNumber;
    private String authType;
    /**
     * Lists of join records. The two HasMany<FollowedUser> fields keep the two roles apart, and
     * which role each one holds depends only on which setter the caller uses.
     */
    private HasMany<SprayUser> sprayUsers;
    private HasMany<ChatUser> chatUsers;
    private HasMany<FollowedUser> followedUsersAsFollowed;
    private HasMany<FollowedUser> followedUsersAsFollower;
    private HasMany<UserInterest> userInterest;
    private HasMany<BlockedUser> blockedUsers;

    /**
     * Lists of the records reached through those join records; followed, followers and blocked
     * hold User itself, so a User graph can loop back to this object.
     */
    private HasMany<Spray> sprays;
    private HasMany<Chat> chats;
    private HasMany<Interest> interest;
    private HasMany<User> followed;
    private HasMany<User> followers;
    private HasMany<User> blocked;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountrySymbol() {
        return countrySymbol;
    }

    public void setCountrySymbol(String countrySymbol) {
        this.countrySymbol = countrySymbol;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public Attachment getImage() {
        return image;
    }

    public void setImage(Attachment image) {
        this.image = image;
    }

    public Attachment getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(Attachment imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    /**
     * Getter for sprayUsers under the name syreNorUsers; it returns the same holder that
     * setSprayUsers stores.
     */
    public HasMany<SprayUser> syreNorUsers() {
        return sprayUsers;
    }

    /**
     * Takes a raw HasMany, so any element type is accepted at compile time, and a wrong element
     * would only fail when it is read as SprayUser.
     */
    public void setSprayUsers(HasMany sprayUsers) {
        this.sprayUsers = sprayUsers;
    }

    public HasMany<ChatUser> getChatUsers() {
        return chatUsers;
    }

    public HasMany<FollowedUser> getFollowedUsersAsFollowed() {
        return followedUsersAsFollowed;
    }

    public void setFollowedUsersAsFollowed(HasMany<FollowedUser> followedUsersAsFollowed) {
        this.followedUsersAsFollowed = followedUsersAsFollowed;
    }

    public HasMany<FollowedUser> getFollowedUsersAsFollower() {
        return followedUsersAsFollower;
    }

    public void setFollowedUsersAsFollower(HasMany<FollowedUser> followedUsersAsFollower) {
        this.followedUsersAsFollower = followedUsersAsFollower;
    }

    /**
     * Returns and accepts a raw HasMany, unlike the typed field, so callers need a cast or an
     * unchecked assignment to get UserInterest elements.
     */
    public HasMany getUserInterest() {
        return userInterest;
    }

    public void setUserInterest(HasMany userInterest) {
        this.userInterest = userInterest;
    }

    public HasMany<BlockedUser> getBlockedUsers() {
        return blockedUsers;
    }

    public void setBlockedUsers(HasMany<BlockedUser> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    /**
     * Setter for the chatUsers holder read by getChatUsers; it also takes a raw HasMany.
     */
    public void setChatUsers(HasMany chatUsers) {
        this.chatUsers = chatUsers;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public boolean isNotificationEnable() {
        return isNotificationEnable;
    }

    /**
     * The boolean setters are named setIsX while their getters are isX, so tools that follow the
     * JavaBeans pairing of isX with setX will not link them.
     */
    public void setIsNotificationEnable(boolean isNotificationEnable) {
        this.isNotificationEnable = isNotificationEnable;
    }

    public boolean isNotificationVibrate() {
        return isNotificationVibrate;
    }

    public void setIsNotificationVibrate(boolean isNotificationVibrate) {
        this.isNotificationVibrate = isNotificationVibrate;
    }

    public boolean isNotificationSound() {
        return isNotificationSound;
    }

    public void setIsNotificationSound(boolean isNotificationSound) {
        this.isNotificationSound = isNotificationSound;
    }

    public boolean isNotificationMessagePreview() {
        return isNotificationMessagePreview;
    }

    public void setIsNotificationMessagePreview(boolean isNotificationMessagePreview) {
        this.isNotificationMessagePreview = isNotificationMessagePreview;
    }

    public int getRangeOutgoing() {
        return rangeOutgoing;
    }

    public void setRangeOutgoing(int rangeOutgoing) {
        this.rangeOutgoing = rangeOutgoing;
    }

    public int getRangeIncoming() {
        return rangeIncoming;
    }

    public void setRangeIncoming(int rangeIncoming) {
        this.rangeIncoming = rangeIncoming;
    }

    public boolean isRangeOutgoingMax() {
        return isRangeOutgoingMax;
    }

    public void setIsRangeOutgoingMax(boolean isRangeOutgoingMax) {
        this.isRangeOutgoingMax = isRangeOutgoingMax;
    }

    public boolean isRangeIncomingMax() {
        return isRangeIncomingMax;
    }

    public void setIsRangeIncomingMax(boolean isRangeIncomingMax) {
        this.isRangeIncomingMax = isRangeIncomingMax;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public int getNumberOfFollowers() {
        return numberOfFollowers;
    }

    public void setNumberOfFollowers(int numberOfFollowers) {
        this.numberOfFollowers = numberOfFollowers;
    }

    public int getNumberOfFollowing() {
        return numberOfFollowing;
    }

    public void setNumberOfFollowing(int numberOfFollowing) {
        this.numberOfFollowing = numberOfFollowing;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public int getProfileType() {
        return profileType;
    }

    public void setProfileType(int profileType) {
        this.profileType = profileType;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * Returns a new UserMetadata on each call rather than a shared one;
     * SyncedModel.toServerRelationObject calls create() on it to build a bare User.
     */
    @Override
    public ModelMetadata<User> getMetadata() {
        return new UserMetadata();
    }

    public HasMany<Spray> getSprays() {
        return sprays;
    }

    public void setSprays(HasMany<Spray> sprayHasMany) {
        this.sprays = sprayHasMany;
    }

    public HasMany<Chat> getChats() {
        return chats;
    }

    public void setChats(HasMany<Chat> chatsHasMany) {
        this.chats = chatsHasMany;
    }

    public HasMany<Interest> getInterest() {
        return interest;
    }

    public void setInterest(HasMany<Interest> userInterestHasMany) {
        this.interest = userInterestHasMany;
    }

    public HasMany<User> getFollowed() {
        return followed;
    }

    public void setFollowed(HasMany<User> followed) {
        this.followed = followed;
    }

    public void setFollowers(HasMany<User> followers) {
        this.followers = followers;
    }

    public HasMany<User> getBlocked() {
        return blocked;
    }

    public void setBlocked(HasMany<User> blocked) {
        this.blocked = blocked;
    }
}
