/*
 * Base list item that wraps one room together with an editable flag and a view cell type. Equality
 * and hash code depend only on the concrete class and the wrapped room. A newly built item of the
 * same class therefore finds the adapter's existing entry for that room, and removal works that
 * way.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import com.syrenor.spray.sqlite.models.Room;

public abstract class RoomAdapterItem<R extends Room> {
    private R room;
    private boolean editableList;
    private int viewCellType;

    public RoomAdapterItem(R room, boolean editableList) {
        this.room = room;
        this.editableList = editableList;
    }

    public R getRoom() {
        return room;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RoomAdapterItem that = (RoomAdapterItem)o;

        return room.equals(that.getRoom());
    }

    @Override
    public int hashCode() {
        return room.hashCode();
    }

    public void setViewCellType(int viewCellType) {
        this.viewCellType = viewCellType;
    }

    public int getViewCellType() {
        return viewCellType;
    }


}
