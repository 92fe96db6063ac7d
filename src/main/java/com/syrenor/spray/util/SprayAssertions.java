/*
 * Declares a single static hook, assertInDebug, that takes a condition and a message.
 */
package com.syrenor.spray.util;

public class SprayAssertions {

    public static void assertInDebug(boolean value, String text) {
    }
}
