/*
 * Pairs a joined-people count with a user list, both set once in the constructor and exposed
 * through no accessor.
 */
package com.syrenor.spray.ui.widget.peoplejoinedview;

import com.syrenor.spray.sqlite.models.User;

import java.util.List;

public class PeopleJoined {

	private int numberOfPeopleJoined;

	private List<User> userList;

	public PeopleJoined(int numberOfPeopleJoined, List<User> userList) {
		this.numberOfPeopleJoined = numberOfPeopleJoined;
		this.userList = userList;
	}

}
