/*
 * Puts a message's fields into ContentValues as the counterpart of MessageReadMapper, and also
 * writes LOCAL_IDENTIFIER, which that reader does not read back.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.Message;

public class MessageWriteMapper extends SyncedWriteMapper<Message> {
    @Override
    public void writeSyncedModel(Message message, ContentValues contentValues) {
        contentValues.put("TEXT", message.getText());
        contentValues.put("MEDIA_TYPE", message.getMediaType());

        // A null send date or a null attachment leaves its key out of the ContentValues instead of
        // putting NULL.
        if(message.getSendDate() != null) {
            contentValues.put("SEND_DATE", message.getSendDate().getTime());
        }

        contentValues.put("LOCAL_IDENTIFIER", message.getLocalIdentifier());

        if(message.getAttachment() != null) {
            // Only the attachment's URL is stored; the reader rebuilds the attachment object from
            // it.
            contentValues.put("ATTACHMENT", message.getAttachment().getUrl());
        }

        if(message.getAttachmentThumbnail() != null) {
            contentValues.put("ATTACHMENT_THUMBNAIL", message.getAttachmentThumbnail().getUrl());
        }

        contentValues.put("IS_SPRAY_MESSAGE", message.isSprayMessage());
        contentValues.put("MEDIA_SIZE", message.getMediaSize());
        contentValues.put("MEDIA_COLOR", message.getMediaColor());
    }
}
