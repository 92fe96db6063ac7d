/*
 * Holds one chat message together with its previous and next neighbours, plus two ints that the
 * list reads: a type fixed at construction and a bubble type that the view holder assigns later.
 * The single-message constructor leaves both neighbours null and sets the type to -1.
 */
package com.syrenor.spray.ui.modules.chat;

import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.User;

/**
 * Class ChatItem is the model ChatItemViewHolder displays: a message together with its neighbouring messages.
 *
 */
public class ChatItem {
    /**
     * Stays -1 unless a type is passed in; the view holder collapses info-message rows whose type
     * is 1.
     */
    private int type = -1;
    private Message previousMessage;
    private Message currentMessage;
    private Message nextMessage;
    /**
     * Stays -1 until a view holder binds this item and stores a value from 1 to 4.
     */
    private int bubbleType = -1;

    public ChatItem(Message previousMessage, Message currentMessage,
                    Message nextMessage,
                    int type) {
        this.type = type;
        this.previousMessage = previousMessage;
        this.currentMessage = currentMessage;
        this.nextMessage = nextMessage;
    }

    public ChatItem(Message currentMessage) {
        this(null, currentMessage, null, -1);
    }

    public Message getPreviousMessage() {
        return previousMessage;
    }
    public User getPreviousMessageSender() {
        // Each sender getter returns null when its message is absent, so callers need to check
        // only the result.
        return previousMessage != null ? previousMessage.getSender() : null;
    }

    public void setPreviousMessage(Message previousMessage) {
        this.previousMessage = previousMessage;
    }

    public Message getCurrentMessage() {
        return currentMessage;
    }
    public User getCurrentMessageSender() {
        return currentMessage != null ? currentMessage.getSender() : null;
    }

    public Message getNextMessage() {
        return nextMessage;
    }
    public User getNextMessageSender() {
        return nextMessage != null ? nextMessage.getSender() : null;
    }

    public void setNextMessage(Message nextMessage) {
        this.nextMessage = nextMessage;
    }

    public int getBubbleType() {
        return bubbleType;
    }

    public void setBubbleType(int bubbleType) {
        this.bubbleType = bubbleType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatItem that = (ChatItem) o;
        // Equality rests only on the current message, so items with different neighbours or types
        // are equal when those messages are. A null current message equals nothing but the same
        // instance.
        if (that.getCurrentMessage() != null && getCurrentMessage() != null) {
            return that.getCurrentMessage().equals(getCurrentMessage());
        }
        return false;
    }

    public int getType() {
        return type;
    }

}
