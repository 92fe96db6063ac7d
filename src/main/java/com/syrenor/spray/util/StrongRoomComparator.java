/*
 * Treats two room list items as equal when their rooms have equal last messages and equal server
 * update times. A null item, or a missing last message on either side, gives false.
 */
package com.syrenor.spray.util;

import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;

public class StrongRoomComparator {
    public static boolean strongEqual(RoomAdapterItem item1, RoomAdapterItem item2) {

        if (item1 == null || item2 == null) {
            return false;
        }

        if (item1.getRoom().getLastMessage() == null || item2.getRoom().getLastMessage() == null) {
            return false;
        }

        if (!item1.getRoom().getLastMessage().equals(item2.getRoom().getLastMessage())) {
            return false;
        }

        return item1.getRoom().getServerUpdatedAt().equals(item2.getRoom().getServerUpdatedAt());
    }
}
