// Stand-in for TwitterAuthClient of Twitter Kit (com.twitter.sdk.android), which no registry
// serves. authorize signs in the one stand-in account (StandInAccount) without any screen and
// delivers its session on the main looper.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.StandInAccount;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = new TwitterSession(
                        new TwitterAuthToken(StandInAccount.TOKEN, StandInAccount.SECRET),
                        StandInAccount.USER_ID);
                callback.success(new Result<>(session));
            }
        });
    }

    /** No sign-in screen is opened, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
