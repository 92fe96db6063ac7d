/*
 * Decides whether two messages hold the same content, ignoring delivery-state fields. It runs a
 * fixed sequence of checks, and the first check that decides stops the rest.
 */
package com.syrenor.spray.util;

import com.syrenor.spray.sqlite.models.Message;

public class StrongMessageComparator {

    public static boolean strongEqual(Message message1, Message message2) {

        if (message1 == null || message2 == null) {
            return false;
        }

        /*
        status  differ
        typingDate differ
        deliveryTime differ
        readTime differ
        */

        if (message1.getLocalIdentifier() != null &&
                message2.getLocalIdentifier() != null &&
                message1.getLocalIdentifier().equals(message2.getLocalIdentifier())) {
            // A matching non-null local identifier settles equality at once, before text, room,
            // attachment or update time are looked at.
            return true;
        }

        // Texts match when both are null or both are equal; one null and one set counts as
        // different.
        if (((message1.getText() == null && message2.getText() != null) ||
                (message1.getText() != null && message2.getText() == null)) ||
                message1.getText() != null && !message1.getText().equals(message2.getText())) {
            return false;
        }

        // Both messages must have a room, but the two rooms are never compared.
        if (message1.getRoom() == null || message2.getRoom() == null) {
            return false;
        }

        if (((message1.getAttachment() == null && message2.getAttachment() != null) ||
                (message1.getAttachment() != null && message2.getAttachment() == null))) {
            return false;
        }

        // Attachment URLs are compared only when both are present, so a missing URL on either side
        // passes. Server update times below follow the same rule.
        if(message1.getAttachment() != null && message2.getAttachment() != null
                && message1.getAttachment().getUrl() != null && message2.getAttachment().getUrl() != null
                && !message1.getAttachment().getUrl().equals(message2.getAttachment().getUrl())) {
            return false;
        }

        if (message1.getServerUpdatedAt() != null && message2.getServerUpdatedAt() != null &&
                !message1.getServerUpdatedAt().equals(message2.getServerUpdatedAt())) {
            return false;
        }

        return true;
    }

}
