/*
 * Converts between the Message model and ParseMessage, handing nested objects to the other
 * transformers: UserTransformer for the sender, SprayTransformer or ChatTransformer for the room,
 * and LocationTransformer for the location. When reading, the isSpray flag set at construction
 * picks the room transformer; when writing, the room's runtime type picks it.
 * toPartiallyDownloaded keeps only the server id, and createFrom writes fields only for fully
 * downloaded models.
 */
package com.syrenor.spray.api.parse.transformers;

import com.syrenor.spray.api.parse.ParseMessage;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.parse.ParseObject;

public class MessageTransformer extends Transformer<Message, ParseMessage> {

    /**
     * Decides whether the room of every message this instance reads becomes a Spray or a Chat, so
     * one instance should read messages of one kind only.
     */
    private boolean isSpray;

    public MessageTransformer(boolean isSpray) {
        this.isSpray = isSpray;
    }

    @Override
    public Message toLoadedModel(ParseMessage parseObject) {
        Message message = new Message();
        handleSyncedModelFields(parseObject, message);

        message.setText(parseObject.getText());
        // Sender and location are null-checked before conversion, so a message without them keeps
        // null in the model.
        message.setSender(
                parseObject.getSender() != null ?
                        new UserTransformer().toModel(parseObject.getSender()) : null);

        if(parseObject.getRoom() != null) {
            if (isSpray) {
                message.setRoom(new SprayTransformer().toModel(parseObject.getRoom()));
            } else {
                message.setRoom(new ChatTransformer().toModel(parseObject.getRoom()));
            }
        }
        message.setSprayMessage(parseObject.isSprayMessage());
        // false reads the full attachment and true reads the thumbnail, matching the setter each
        // result goes to.
        message.setAttachment(parseObject.getAttachmentFromParseFile(false));
        message.setAttachmentThumbnail(parseObject.getAttachmentFromParseFile(true));
        message.setMediaType(parseObject.getMediaType());
        message.setSendDate(parseObject.getSendDate());
        message.setLocalIdentifier(parseObject.getLocalIdentifier());
        message.setLocation(
                parseObject.getLocation() != null ?
                        new LocationTransformer().toModel(parseObject.getLocation()) : null);
        message.setMediaColor(parseObject.getMediaColor());
        message.setMediaSize(parseObject.getMediaSize());
        return message;
    }

    @Override
    public Message toPartiallyDownloaded(ParseMessage parseObject) {
        Message message = new Message();
        message.setServerId(parseObject.getObjectId());
        return message;
    }

    public ParseMessage createFrom(Message message) {
        // Pointer by server id; a partially downloaded message is sent as a reference only.
        ParseMessage parseMessage = (ParseMessage) ParseObject.createWithoutData("Message", message.getServerId());
        if (!message.isPartiallyDownloaded()) {
            // The spray flag and media type are written whenever the message is fully downloaded,
            // while every other field is put only when non-null, so absent values are not written.
            parseMessage.setSprayMessage(message.isSprayMessage());

            if (message.getText() != null) {
                parseMessage.setText(message.getText());
            }

            if (message.getSender() != null) {
                parseMessage.setSender(new UserTransformer().createFrom(message.getSender()));
            }

            if (message.getRoom() != null) {
                Room room = message.getRoom();

                // The room's runtime class decides the transformer; any room that is not a Spray
                // must be a Chat for the cast to succeed.
                if (room instanceof Spray) {
                    parseMessage.setRoom(new SprayTransformer().createFrom((Spray) room));
                } else {
                    parseMessage.setRoom(new ChatTransformer().createFrom((Chat) room));
                }
            }

            parseMessage.setMediaType(message.getMediaType());

            if (message.getSendDate() != null) {
                parseMessage.setSendDate(message.getSendDate());
            }

            if (message.getUpdatedAt() != null) {
                // The model's timestamps are copied onto the Parse object through ParseMessage's
                // own date setters.
                parseMessage.setUpdatedAtDate(message.getUpdatedAt());
            }

            if (message.getCreatedAt() != null) {
                parseMessage.setCreatedAtDate(message.getCreatedAt());
            }

            if (message.getLocalIdentifier() != null) {
                parseMessage.setLocalIdentifier(message.getLocalIdentifier());
            }

            if (message.getAttachment() != null) {
                // Attachment and thumbnail each pass through the static ParseMessage.getFile
                // helper before being set.
                parseMessage.setFile(com.syrenor.spray.api.parse.ParseMessage.getFile(message.getAttachment()));
            }

            if (message.getAttachmentThumbnail() != null) {
                parseMessage.setThumbnailFile(com.syrenor.spray.api.parse.ParseMessage.getFile(message.getAttachmentThumbnail()));
            }

            if (message.getLocation() != null) {
                // LocationTransformer.createFrom creates a new Parse object when the location has
                // no server id.
                parseMessage.setLocation(new LocationTransformer().createFrom(message.getLocation()));
            }

            if(message.getMediaColor() != null) {
                parseMessage.setMediaColor(message.getMediaColor());
            }

            if(message.getMediaSize() != null) {
                parseMessage.setMediaSize(message.getMediaSize());
            }
        }

        return parseMessage;
    }
}
