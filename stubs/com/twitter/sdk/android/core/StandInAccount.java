// Part of the stand-in for the Twitter Kit sign-in service (com.twitter.sdk.android), which no
// registry serves: the one account every sign-in and every verifyCredentials returns.
package com.twitter.sdk.android.core;

public final class StandInAccount {
    public static final long USER_ID = 1000000001L;
    public static final String TOKEN = "standin-token";
    public static final String SECRET = "standin-secret";
    public static final String SCREEN_NAME = "standin";
    public static final String NAME = "Stand-in User";
    public static final String EMAIL = "standin@example.com";

    private StandInAccount() {
    }
}
