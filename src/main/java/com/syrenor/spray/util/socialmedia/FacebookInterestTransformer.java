/*
 * Converts a Facebook like into an Interest tagged with type "facebook", keeping its name and
 * using its id as the page id.
 */
package com.syrenor.spray.util.socialmedia;

import com.syrenor.spray.sqlite.models.Interest;

public class FacebookInterestTransformer {

    public Interest createFrom(FacebookInterest facebookInterest) {
        Interest interest = new Interest();
        interest.setType("facebook");
        interest.setName(facebookInterest.getName());
        interest.setFacebookPageId(facebookInterest.getId());
        return interest;
    }
}
