/*
 * Immutable pair of a selected number and a defineBy value. A selected number of -1 means nothing
 * is chosen, which isDefine reports.
 */
package com.syrenor.spray.realm.models;

public class SelectedPeopleAround {
    private int selectedNumber = -1;
    private int defineBy = 1;

    public SelectedPeopleAround(int selectedNumber, int defineBy) {
        this.selectedNumber = selectedNumber;
        this.defineBy = defineBy;
    }

    public int getSelectedNumber() {
        return selectedNumber;
    }

    public boolean isDefine() {
        return selectedNumber != -1;
    }

    public int getDefineBy() {
        return defineBy;
    }
}
