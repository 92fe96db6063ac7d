/*
 * Carries a state code and an optional list of selected interests. The one-argument constructor
 * leaves the list null, and RadarInterestsGroupView uses it for state 1.
 */
package com.syrenor.spray.ui.widget.group.interests;

import java.util.List;

public class SelectedInterests {

	private int state;
	private List<SelectableInterest> selectableInterestList;

	public SelectedInterests(int state) {
		this(state, null);
	}

	public SelectedInterests(int state, List<SelectableInterest> selectableInterestList) {
		this.state = state;
		this.selectableInterestList = selectableInterestList;
	}

	public List<SelectableInterest> getSelectableInterestList() {
		return selectableInterestList;
	}

	public int getState() {
		return state;
	}
}
