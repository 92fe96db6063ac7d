/*
 * Wraps a Chat as a room list item, passing the editable flag to RoomAdapterItem unchanged.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import com.syrenor.spray.sqlite.models.Chat;

public class ChatAdapterItem extends RoomAdapterItem<Chat> {
    public ChatAdapterItem(Chat chat, boolean editableList) {
        super(chat, editableList);
    }
}
