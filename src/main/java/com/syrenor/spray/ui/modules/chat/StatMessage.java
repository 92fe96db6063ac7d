/*
 * Declares StatMessage, an empty class with no fields or methods.
 */
package com.syrenor.spray.ui.modules.chat;

public class StatMessage {
}
