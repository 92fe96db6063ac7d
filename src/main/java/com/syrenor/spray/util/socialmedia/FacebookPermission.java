/*
 * Read-only pair of a Facebook permission name and its status, with no setters.
 */
package com.syrenor.spray.util.socialmedia;

public class FacebookPermission {

    private String permission;
    private String status;

    public String getPermission () {
        return permission;
    }

    public String getStatus () {
        return status;
    }
}
