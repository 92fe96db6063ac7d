package com.syrenor.spray.ui.widget.radars;

import android.location.Location;

import com.syrenor.spray.sqlite.models.User;

/**
 * A user around and where that user was last seen. Two entries are equal when they are for the
 * same server user, wherever they are, so a list of them tells which people are around.
 */
public class UserCoordinates {

	private User user;
	private Location location;

	public UserCoordinates(User user, Location location) {
		this.user = user;
		this.location = location;
	}

	public User getUser() {
		return user;
	}

	public Location getLocation() {
		return location;
	}

	private String getServerId() {
		return user != null ? user.getServerId() : null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		String serverId = getServerId();
		return serverId != null && serverId.equals(((UserCoordinates) o).getServerId());
	}

	@Override
	public int hashCode() {
		String serverId = getServerId();
		return serverId != null ? serverId.hashCode() : 0;
	}
}
