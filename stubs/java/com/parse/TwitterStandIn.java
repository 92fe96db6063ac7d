package com.parse;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.parse.internal.signpost.commonshttp.CommonsHttpOAuthConsumer;
import com.parse.internal.signpost.commonshttp.CommonsHttpOAuthProvider;
import com.parse.oauth.OAuth1FlowDialog;
import com.parse.oauth.OAuth1FlowException;
import com.parse.twitter.AsyncCallback;
import com.parse.twitter.Twitter;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stand-in for Twitter's sign-in service on the device side. ParseTwitterUtils signs in through
 * Twitter.authorize, which names api.twitter.com in compiled-in constants and makes its HTTP client
 * with android.net.http.AndroidHttpClient, a class this runtime lacks. This Twitter runs the same
 * OAuth 1.0a flow with the SDK's own parts (its signpost provider and consumer, its OAuth1FlowDialog
 * showing the sign-in page) against the service at the address a setting names, the local stand-in
 * (stubs/parse-server/social). ParseTwitterUtils keeps a controller that is set before its
 * initialize: use() sets one holding this Twitter.
 */
public class TwitterStandIn extends Twitter {
    private static final String CALLBACK_URL = "twitter-oauth://complete";

    private final String serviceUrl;

    public static void use(String serviceUrl, String consumerKey, String consumerSecret) {
        ParseTwitterUtils.controller = new TwitterController(new TwitterStandIn(serviceUrl, consumerKey, consumerSecret));
    }

    private TwitterStandIn(String serviceUrl, String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
        this.serviceUrl = serviceUrl;
    }

    @Override
    public void authorize(final Context context, final AsyncCallback callback) {
        final CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(serviceUrl + "oauth/request_token",
                serviceUrl + "oauth/access_token", serviceUrl + "oauth/authenticate", new DefaultHttpClient());
        final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(getConsumerKey(), getConsumerSecret());
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return provider.retrieveRequestToken(consumer, CALLBACK_URL);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    callback.onFailure((Exception) result);
                    return;
                }
                new OAuth1FlowDialog(context, (String) result, CALLBACK_URL, Uri.parse(serviceUrl).getHost(),
                        new OAuth1FlowDialog.FlowResultHandler() {
                    @Override
                    public void onComplete(String callbackUrl) {
                        String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
                        if (verifier == null) {
                            callback.onCancel();
                        } else {
                            retrieveAccessToken(provider, consumer, verifier, callback);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String description, String failingUrl) {
                        callback.onFailure(new OAuth1FlowException(errorCode, description, failingUrl));
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                }).show();
            }
        }.execute();
    }

    private void retrieveAccessToken(final CommonsHttpOAuthProvider provider, final CommonsHttpOAuthConsumer consumer,
                                     final String verifier, final AsyncCallback callback) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    provider.retrieveAccessToken(consumer, verifier);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (error != null) {
                    callback.onFailure(error);
                    return;
                }
                setAuthToken(consumer.getToken());
                setAuthTokenSecret(consumer.getTokenSecret());
                setScreenName(provider.getResponseParameters().getFirst("screen_name"));
                setUserId(provider.getResponseParameters().getFirst("user_id"));
                callback.onSuccess(TwitterStandIn.this);
            }
        }.execute();
    }
}
