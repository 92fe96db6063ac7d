/*
 * Writes a User's own fields into ContentValues as the subclass step of SyncedWriteMapper, which
 * calls it only when the user is not partially downloaded. Column names match those UserReadMapper
 * reads, so renaming a column on one side requires renaming it on the other.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.User;

public class UserWriteMapper extends SyncedWriteMapper<User> {

    @Override
    public void writeSyncedModel(User user, ContentValues result)
    {
        result.put("DISPLAY_NAME", user.getDisplayName());

        result.put("COUNTRY_CODE", user.getCountryCode());
        result.put("COUNTRY_SYMBOL", user.getCountrySymbol());
        result.put("ABOUT", user.getAbout());

        // Only the attachment URL is stored; a null image or thumbnail leaves its column out
        // entirely, while a non-null attachment whose URL is null puts an explicit null.
        if (user.getImage() != null) result.put("IMAGE", user.getImage().getUrl());
        if (user.getImageThumbnail() != null) result.put("IMAGE_THUMBNAIL", user.getImageThumbnail().getUrl());

        result.put("IS_NOTIFICATION_ENABLE", user.isNotificationEnable());
        result.put("IS_NOTIFICATION_VIBRATE", user.isNotificationVibrate());
        result.put("IS_NOTIFICATION_SOUND", user.isNotificationSound());
        result.put("IS_NOTIFICATION_MESSAGE_PREVIEW", user.isNotificationMessagePreview());

        result.put("RANGE_OUTGOING", user.getRangeOutgoing());
        result.put("RANGE_INCOMING", user.getRangeIncoming());

        result.put("IS_RANGE_OUTGOING_MAX", user.isRangeOutgoingMax());
        result.put("IS_RANGE_INCOMING_MAX", user.isRangeIncomingMax());

        result.put("IS_DISABLED", user.isDisabled());

        result.put("NUMBER_OF_FOLLOWERS", user.getNumberOfFollowers());
        result.put("NUMBER_OF_FOLLOWING", user.getNumberOfFollowing());

        result.put("IS_VERIFIED", user.isVerified());
        result.put("PROFILE_TYPE", user.getProfileType());

        // Strings such as GENDER and the social ids are put even when null, so an update clears
        // them, unlike the image columns.
        result.put("GENDER", user.getGender());

        result.put("FACEBOOK_ID", user.getFacebookId());
        result.put("TWITTER_ID", user.getTwitterId());

        result.put("EMAIL_ADDRESS", user.getEmailAddress());
        result.put("PHONE_NUMBER", user.getPhoneNumber());
        result.put("AUTH_TYPE", user.getAuthType());
    }
}
