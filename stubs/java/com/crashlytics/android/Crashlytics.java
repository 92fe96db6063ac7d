package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting SDK, which is not served here. It reports nothing; it only keeps
 * the user name it is given.
 */
public class Crashlytics {

    private static String userName;

    public Crashlytics() {
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
