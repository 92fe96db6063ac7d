/*
 * Pairs a user with a distance.
 */
package com.syrenor.spray.realm.models;

import com.syrenor.spray.sqlite.models.User;

public class UserWithDistance {
    private float distance;
    private User user;

    public UserWithDistance(float distance, User user) {
        this.distance = distance;
        this.user = user;
    }

    public float getDistance() {
        return distance;
    }

    public User getUser() {
        return user;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the user ids compared with ==, ignoring distance. hashCode derives
        // from the same id, so equal objects hash alike.
        return obj != null && obj.getClass() == UserWithDistance.class && this.user.getId() == ((UserWithDistance) obj).getUser().getId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(user.getId()).hashCode();
    }
}
