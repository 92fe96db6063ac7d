/*
 * Holds the fixed strings the app reports to analytics, in three groups: screen names, event
 * names, and the parameter names that go with a settings change. Each is a public static final
 * String, so callers read it as a compile-time constant.
 */
package com.syrenor.spray.util;

/**
 * Names of the screens, events and event parameters sent through AnalyticsProvider.
 */
public class AnalyticsConstants {

    // Screens
    public static final String SCREEN_LOGIN = "Login";
    /**
     * Sub-screens of settings share the "Settings - " prefix after the main settings screen's own
     * name.
     */
    public static final String SCREEN_CREATE_NEW_SPRAY = "Create new spray";
    public static final String SCREEN_IMAGE_PREVIEW = "Image preview";
    public static final String SCREEN_ROOMS_LIST = "Rooms list";
    public static final String SCREEN_SETTINGS = "Settings";
    public static final String SCREEN_SETTINGS_BLOCKED_USERS = "Settings - blocked users";
    public static final String SCREEN_SETTINGS_NOTIFICATIONS = "Settings - notifications";
    public static final String SCREEN_SETTINGS_PRIVACY = "Settings - privacy policy";
    public static final String SCREEN_SETTINGS_TERMS = "Settings - terms of use";
    public static final String SCREEN_SPRAY_USER_PROFILE = "User profile";

    // Events
    public static final String EVENT_FACEBOOK_PROFILE_IMPORT = "Facebook profile import";
    /**
     * Events go to sendEvent, which uses the one string as both category and action, so a changed
     * value reports under a new category and action.
     */
    public static final String EVENT_IMAGE_SENT = "Image sent";
    public static final String EVENT_TEXT_SENT = "Text sent";
    public static final String EVENT_LOGIN_FACEBOOK_TRIGGERED = "Login with Facebook triggered";
    public static final String EVENT_LOGIN_FACEBOOK_COMPLETED = "Login with Facebook completed";
    public static final String EVENT_LOGIN_TWITTER_TRIGGERED = "Login with Twitter triggered";
    public static final String EVENT_LOGIN_TWITTER_COMPLETED = "Login with Twitter completed";
    public static final String EVENT_LOGIN_PHONE_NUMBER_TRIGGERED = "Login with phone number triggered";
    public static final String EVENT_LOGIN_PHONE_COMPLETED = "Login with phone number completed";
    public static final String EVENT_NEW_IMAGE_SPRAY = "New image spray";
    public static final String EVENT_NEW_TEXT_SPRAY = "New text spray";
    public static final String EVENT_NEW_USER_REGISTRATION = "New user registration";
    public static final String EVENT_OPEN_SPRAY_USER_PROFILE_FULL_IMAGE = "User profile full image";
    public static final String EVENT_PROFILE_OPENED_FROM_INBOX = "Profile opened from inbox";
    public static final String EVENT_SETTINGS_CHANGE = "Settings change";
    public static final String EVENT_SHARED_VIA_EXTENSION = "Shared via extension";
    public static final String EVENT_SPRAY_REPLIED_WITH_IMAGE = "Spray replied with image";
    public static final String EVENT_SPRAY_REPLIED_WITH_TEXT = "Spray replied with text";
    public static final String EVENT_TAKE_PICTURE_TRIGGERED = "Take picture triggered";

    // Parameters of EVENT_SETTINGS_CHANGE
    public static final String PARAM_PUSH = "Push notifications";
    /**
     * Each of these is passed as the action of sendEventWithParams, with EVENT_SETTINGS_CHANGE as
     * the category and the boolean sent as value 1 or 0.
     */
    public static final String PARAM_MSG_PREVIEW = "Message preview";
    public static final String PARAM_VIBRATE = "Vibrate";
    public static final String PARAM_SOUND = "Sound";

    /**
     * Private, so no instance can be made and the class serves only as a holder of constants.
     */
    private AnalyticsConstants() {
    }
}
