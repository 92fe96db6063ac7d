/*
 * Helpers that build an outgoing message for a room and pick the text shown for a message.
 */
package com.syrenor.spray.util;

import android.content.Context;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;

import java.util.UUID;

public class MessageUtils {

    /**
     * The message gets a fresh UUID local id and a new room of the same kind, Spray or otherwise
     * Chat. That room holds only the server id and is marked partially downloaded; it is used
     * instead of the given room itself.
     */
    public static Message createMessageWithType(int mediaType, Room room, User currentUser) {
        Message message = new Message();
        message.setSender(currentUser);
        message.setLocalIdentifier(UUID.randomUUID().toString());
        message.setMediaType(mediaType);
        Room roomToSet;
        if (room instanceof Spray) {
            roomToSet = new Spray();
        } else {
            roomToSet = new Chat();
        }
        roomToSet.setServerId(room.getServerId());
        roomToSet.setPartiallyDownloaded(true);
        message.setRoom(roomToSet);
        return message;
    }

    /**
     * Returns an empty string when the message or context is null. Media types 4 and 5 replace the
     * text with the location or contact string resource.
     */
    public static String getTextMessage(Message message, Context context) {
        String text = "";
        if (message != null && context != null) {
            text = message.getText();
            if (message.getMediaType() == 4) {
                text = context.getResources().getString(R.string.incoming_location_message_message);
            }
            if (message.getMediaType() == 5) {
                text = context.getResources().getString(R.string.incoming_contact_message_message);
            }
        }
        return text;
    }

}
