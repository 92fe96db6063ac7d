/*
 * Wraps a Spray room together with a SprayTime value. Equality still comes only from the spray, so
 * two items holding the same spray with different times are equal.
 */
package com.syrenor.spray.ui.modules.maintabs.rooms;

import com.syrenor.spray.realm.models.SprayTime;
import com.syrenor.spray.sqlite.models.Spray;

public class SprayAdapterItem extends RoomAdapterItem<Spray> {
    private SprayTime sprayTime;

    public SprayAdapterItem(Spray spray, SprayTime sprayTime, boolean editableList) {
        super(spray, editableList);
        this.sprayTime = sprayTime;
    }
}
