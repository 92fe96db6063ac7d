/*
 * Holds a count of nearby people plus an optional list of their radar coordinates, and derives
 * user lists from those coordinates. The count is fixed at construction and is not tied to the
 * list's size.
 */
package com.syrenor.spray.realm.models;

import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.radars.UserCoordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleAround {
    private int numberOfPeopleAround;
    private List<UserCoordinates> userCoordinates;

    public PeopleAround(int numberOfPeopleAround) {
        this.numberOfPeopleAround = numberOfPeopleAround;
    }

    public int getNumberOfPeopleAround() {
        return numberOfPeopleAround;
    }

    public List<UserCoordinates> getUserCoordinates() {
        return userCoordinates;
    }

    public void setUserCoordinates(List<UserCoordinates> userCoordinates) {
        this.userCoordinates = userCoordinates;
    }

    /**
     * Returns an empty immutable list when there are no coordinates. Otherwise it returns each
     * user's server id in list order.
     */
    public List<String> getIdOfUsers() {
        List<String> serverIds;
        if (userCoordinates == null || userCoordinates.size() == 0) {
            serverIds = Collections.emptyList();
        } else {
            serverIds = new ArrayList<>();
            for (UserCoordinates userCoordinate : userCoordinates) {
                serverIds.add(userCoordinate.getUser().getServerId());
            }
        }

        return serverIds;
    }

    /**
     * Always returns a new mutable list, empty when the coordinates are null or empty.
     */
    public List<User> getPeopleAround() {
        List<User> people = new ArrayList<>();
        if (userCoordinates != null && userCoordinates.size() > 0) {
            for (UserCoordinates userCoordinate : userCoordinates) {
                people.add(userCoordinate.getUser());
            }
        }
        return people;
    }
}
