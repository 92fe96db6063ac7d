/*
 * Maps a User row onto a User model as the subclass step of SyncedReadMapper, which has already
 * filled the server fields before readSyncedModel runs. Columns are read one-to-one with the names
 * UserWriteMapper puts, grouped as profile text, notification flags, ranges and their max flags,
 * counters, identity and auth fields, and finally the two images.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.sqlite.models.UserMetadata;

public class UserReadMapper extends SyncedReadMapper<User> {

    public UserReadMapper(String prefix)
    {
        super(prefix, new UserMetadata());
    }

    @Override
    public void readSyncedModel(User user, Cursor cursor)
    {
        user.setDisplayName(readString(cursor, "DISPLAY_NAME"));
        user.setCountryCode(readString(cursor, "COUNTRY_CODE"));
        user.setCountrySymbol(readString(cursor, "COUNTRY_SYMBOL"));
        user.setAbout(readString(cursor, "ABOUT"));

        // Flags come back through readBoolean, the counterpart of the Boolean values the write
        // mapper puts for the same columns.
        user.setIsNotificationEnable(readBoolean(cursor, "IS_NOTIFICATION_ENABLE"));
        user.setIsNotificationVibrate(readBoolean(cursor, "IS_NOTIFICATION_VIBRATE"));
        user.setIsNotificationSound(readBoolean(cursor, "IS_NOTIFICATION_SOUND"));
        user.setIsNotificationMessagePreview(readBoolean(cursor, "IS_NOTIFICATION_MESSAGE_PREVIEW"));

        user.setRangeOutgoing(readInt(cursor, "RANGE_OUTGOING"));
        user.setRangeIncoming(readInt(cursor, "RANGE_INCOMING"));

        user.setIsRangeOutgoingMax(readBoolean(cursor, "IS_RANGE_OUTGOING_MAX"));
        user.setIsRangeIncomingMax(readBoolean(cursor, "IS_RANGE_INCOMING_MAX"));

        user.setIsDisabled(readBoolean(cursor, "IS_DISABLED"));

        user.setNumberOfFollowers(readInt(cursor, "NUMBER_OF_FOLLOWERS"));
        user.setNumberOfFollowing(readInt(cursor, "NUMBER_OF_FOLLOWING"));

        user.setIsVerified(readBoolean(cursor, "IS_VERIFIED"));
        user.setProfileType(readInt(cursor, "PROFILE_TYPE"));

        user.setGender(readString(cursor, "GENDER"));

        user.setFacebookId(readString(cursor, "FACEBOOK_ID"));
        user.setTwitterId(readString(cursor, "TWITTER_ID"));

        user.setEmailAddress(readString(cursor, "EMAIL_ADDRESS"));
        user.setPhoneNumber(readString(cursor, "PHONE_NUMBER"));
        user.setAuthType(readString(cursor, "AUTH_TYPE"));

        // IMAGE and IMAGE_THUMBNAIL hold bare URLs; each is rewrapped as an Attachment with only
        // its url set, and a null column gives a null image rather than an empty Attachment.
        user.setImage(getAttachmentFromUrl(readString(cursor, "IMAGE")));
        user.setImageThumbnail(getAttachmentFromUrl(readString(cursor, "IMAGE_THUMBNAIL")));
    }
}
