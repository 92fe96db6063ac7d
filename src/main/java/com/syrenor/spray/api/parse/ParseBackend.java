package com.syrenor.spray.api.parse;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.syrenor.spray.R;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.TwitterStandIn;

public class ParseBackend {

    /**
     * Registers the app's Parse classes, so objects read from the server come back as these
     * subclasses, then connects the SDK to the server the resources name and sets up Facebook and
     * Twitter sign-in, with the services and pictures at the addresses the resources name (the local
     * stand-ins). isProductionData tells the production data set from the test one; both are
     * served by the one server the resources name.
     */
    public static void initialize(Context context, Boolean isProductionData) {
        ParseObject.registerSubclass(UserParse.class);
        ParseObject.registerSubclass(ParseRoom.class);
        ParseObject.registerSubclass(ParseMessage.class);
        ParseObject.registerSubclass(ParseUserReport.class);
        ParseObject.registerSubclass(ParseInterest.class);
        ParseObject.registerSubclass(ParseLocation.class);
        ParseObject.registerSubclass(DictStarter.class);

        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.parse_application_id))
                .server(context.getString(R.string.parse_server_url))
                .build());

        ParseFacebookUtils.initialize(context);
        FacebookSdk.setFacebookDomain(context.getString(R.string.facebook_domain));
        SocialProvider.FACEBOOK_IMAGE_LINK = context.getString(R.string.facebook_picture_url);
        SocialProvider.TWITTER_IMAGE_LINK = context.getString(R.string.twitter_picture_url);
        SocialProvider.TWITTER_API_LINK = context.getString(R.string.twitter_api_url);
        TwitterStandIn.use(context.getString(R.string.twitter_service_url),
                context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret));
        ParseTwitterUtils.initialize(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret));
    }
}
