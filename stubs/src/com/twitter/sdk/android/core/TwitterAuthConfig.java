// Stand-in for the Twitter kit's TwitterAuthConfig (the service is not available here): takes the keys and keeps nothing.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
