package com.syrenor.spray.ui.widget.chips.net;

public class ChipsItem {

	private String title;

	/**
	 * Special field to save selected state of element
	 */
	private boolean isSelected = false;

	public ChipsItem() {
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// Returns the title, so the result is null while no title is set.
		return getTitle();
	}
}
