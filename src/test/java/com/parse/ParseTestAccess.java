package com.parse;

/** Resets the Parse SDK's static state between tests, as each test creates the app anew. */
public class ParseTestAccess {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (RuntimeException e) {
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
