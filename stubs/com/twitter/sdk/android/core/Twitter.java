// Stand-in for Twitter of Twitter Kit (com.twitter.sdk.android), which no registry serves.
package com.twitter.sdk.android.core;

public class Twitter {
    private Twitter() {
    }

    /** The stand-in needs nothing set up. */
    public static void initialize(TwitterConfig config) {
    }
}
