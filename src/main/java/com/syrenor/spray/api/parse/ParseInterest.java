package com.syrenor.spray.api.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An interest (a liked Facebook page); "users" holds everyone who shares it and the server keeps
 * "count" equal to their number.
 */
@ParseClassName("Interest")
public class ParseInterest extends ParseObject {

    public String getFacebookPageId() {
        return getString("facebookPageId");
    }

    public void setFacebookPageId(String facebookPageId) {
        put("facebookPageId", facebookPageId);
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        put("type", type);
    }

    public String getCategory() {
        return getString("category");
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * Never null: an interest without the field reads as an empty list.
     */
    public List<UserParse> getUsers() {
        List<UserParse> users = getList("users");
        return users == null ? new ArrayList<UserParse>() : users;
    }

    public void setUsers(List<UserParse> users) {
        put("users", users);
    }
}
