// Stand-in for TwitterAuthToken of Twitter Kit (com.twitter.sdk.android), which no registry serves.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
