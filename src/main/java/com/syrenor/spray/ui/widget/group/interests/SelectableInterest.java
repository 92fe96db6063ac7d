package com.syrenor.spray.ui.widget.group.interests;

import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.User;

import java.util.List;

/**
 * An interest as a selectable chip: whether it is selected, the users known to share it (null
 * until set) and how many of the people around are among them.
 */
public class SelectableInterest {

	private Interest interest;
	private List<User> users;
	private int userCount;
	private boolean selected;

	public SelectableInterest(Interest interest) {
		this.interest = interest;
	}

	public Interest getInterest() {
		return interest;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setIsSelected(boolean selected) {
		this.selected = selected;
	}
}
