/*
 * Converts Parse user objects into local User models and builds user references in the other
 * direction. The full conversion copies profile text, notification settings, ranges, counters,
 * flags and account ids. It turns each image file into an Attachment that holds only its URL, and
 * it converts the last location with LocationTransformer. The partial form keeps only the server
 * id. createFrom copies no fields, so a User goes back only as a pointer to a "_User" object.
 */
package com.syrenor.spray.api.parse.transformers;

import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.sqlite.models.User;
import com.parse.ParseFile;
import com.parse.ParseObject;

public class UserTransformer extends Transformer<User, UserParse> {

    @Override
    public User toLoadedModel(UserParse userParse) {
        final User user = new User();
        // The server id and timestamps are copied first; the profile fields follow.
        handleSyncedModelFields(userParse, user);

        user.setDisplayName(userParse.getDisplayName());
        user.setCountryCode(userParse.getCountryCode());
        user.setCountrySymbol(userParse.getCountrySymbol());
        user.setAbout(userParse.getAbout());
        // A missing file gives a null attachment, so the User has no image rather than a stale
        // one.
        user.setImage(getAttachmentFromFileField(userParse.getImage()));
        user.setImageThumbnail(getAttachmentFromFileField(userParse.getImageThumbnail()));

        // With no last location, the field stays at the User's default.
        if (userParse.getLastLocation() != null) {
            user.setLastLocation(new LocationTransformer().toModel(userParse.getLastLocation()));
        }

        user.setIsNotificationEnable(userParse.isPushNotifications());
        user.setIsNotificationVibrate(userParse.isPushNotificationVibrate());
        user.setIsNotificationSound(userParse.isPushNotificationSound());
        user.setIsNotificationMessagePreview(userParse.isPushNotificationMessagePreview());

        user.setRangeOutgoing(userParse.syreNorRangeOutgoing());
        user.setRangeIncoming(userParse.syreNorRangeIncoming());
        user.setIsDisabled(userParse.isDisabled());
        user.setNumberOfFollowers(userParse.getNumberOfFollowers());
        user.setNumberOfFollowing(userParse.getNumberOfFollowing());
        user.setIsVerified(userParse.isVerified());
        user.setProfileType(userParse.getProfileType());
        user.setGender(userParse.getGender());
        user.setFacebookId(userParse.getFacebookId());
        user.setTwitterId(userParse.getTwitterId());
        user.setEmailAddress(userParse.getEmail());
        user.setPhoneNumber(userParse.getPhoneNumber());
        user.setAuthType(userParse.getAuthType());

        return user;
    }

    @Override
    public User toPartiallyDownloaded(UserParse userParse) {
        final User user = new User();
        user.setServerId(userParse.getObjectId());
        return user;
    }


    public UserParse createFrom(User user) {
        // Only the server id is used; edits to the User's profile are not carried into this
        // object.
        final UserParse userParse = (UserParse) ParseObject.createWithoutData("_User", user.getServerId());
        return userParse;
    }

    /**
     * Maps a Parse file to an Attachment that holds only its URL; a null file gives null.
     */
    private Attachment getAttachmentFromFileField(ParseFile file) {
        if (file == null) {
            return null;
        }
        final Attachment attachment = new Attachment();
        attachment.setUrl(file.getUrl());
        return attachment;
    }
}
