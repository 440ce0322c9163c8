/*
 * Sends the Twitter composer's success and failure broadcasts to the application and checks the
 * toast each produces; Phone.idle between them lets the queued broadcast reach its receiver before
 * the latest toast is read.
 */
package com.dravatro.bullbear.service;

import android.content.Intent;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * The result of a share that the Twitter composer broadcasts is shown.
 */
@RunWith(AppRunner.class)
public class TweetResultReceiverTest {

    @Test
    public void showsTheShareResultItReceives() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS").putExtra("EXTRA_TWEET_ID", 5L));
        Phone.idle();
        assertEquals("Share successfully!", ShadowToast.getTextOfLatestToast());

        // The failure broadcast carries an empty retry intent; only the toast text is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE").putExtra("EXTRA_RETRY_INTENT", new Intent()));
        Phone.idle();
        assertEquals("Share failed!", ShadowToast.getTextOfLatestToast());
    }
}
