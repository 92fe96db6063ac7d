/*
 * Reads a message's text, media fields, send date, attachments and spray flag, the columns that
 * MessageWriteMapper writes.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.MessageMetadata;

public class MessageReadMapper extends SyncedReadMapper<Message> {
    public MessageReadMapper(String prefix) {
        super(prefix, new MessageMetadata());
    }

    @Override
    public void readSyncedModel(Message message, Cursor cursor) {
        message.setText(readString(cursor, "TEXT"));
        message.setMediaType(readInt(cursor, "MEDIA_TYPE"));
        message.setSendDate(readDate(cursor, "SEND_DATE"));
        // The attachment columns hold URLs, and getAttachmentFromUrl turns each one back into an
        // attachment object.
        message.setAttachment(getAttachmentFromUrl(readString(cursor, "ATTACHMENT")));
        message.setAttachmentThumbnail(getAttachmentFromUrl(readString(cursor, "ATTACHMENT_THUMBNAIL")));
        // MessageWriteMapper stores this flag as 1 or 0, and readBoolean treats only 1 as true.
        message.setSprayMessage(readBoolean(cursor, "IS_SPRAY_MESSAGE"));
        message.setMediaSize(readString(cursor, "MEDIA_SIZE"));
        message.setMediaColor(readString(cursor, "MEDIA_COLOR"));
    }

}
