package com.syrenor.spray.util.socialmedia;

/**
 * One liked page of the Graph API's likes list, read with Gson.
 */
public class FacebookInterest {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
