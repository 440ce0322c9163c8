// Stand-in for TwitterAuthConfig of Twitter Kit (com.twitter.sdk.android), which no registry
// serves: the app's key and secret, kept and not used.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
