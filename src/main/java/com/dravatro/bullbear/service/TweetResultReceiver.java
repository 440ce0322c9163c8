/*
 * Reports the result of a Twitter composer share with a short toast and a log line: the
 * upload-success action counts as success, and any other action counts as failure.
 */
package com.dravatro.bullbear.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravatro.bullbear.page.BaseApp;

public class TweetResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
//Check result of tweet by extracting the Bundle from the intent
        Bundle intentExtras = intent.getExtras();
        // Broadcasts that carry no extras are ignored, so they produce no toast.
        if (intentExtras != null) {
            if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
                BaseApp.shortToast("Share successfully!");
                BaseApp.LogE("twitter share result", "ok");

            } else {
                BaseApp.shortToast("Share failed!");
                BaseApp.LogE("twitter share result", "fail");

            }
        }
    }
}
