/*
 * Delivers one type-6 push, carrying a link on the local game server, to
 * MyFirebaseMessagingService, then opens the intent saved in the posted notification's content
 * PendingIntent and checks that the resulting WebsiteActivity's WebView last loaded that exact
 * link.
 */
package com.dravatro.bullbear.page;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.service.MyFirebaseMessagingService;
import com.dravatro.bullbear.support.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An in-app link push (type 6) opens its link in WebsiteActivity. */
@RunWith(AppRunner.class)
public class WebsiteActivityTest {

    @Test
    public void anInAppLinkPushShowsItsLink() {
        // LocalServer.get starts the shared server on first use and sets bullbear.host, so the
        // link points at a port that answers.
        String link = LocalServer.get().url() + "img/news.png";
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "6")
                .putExtra("title", "News").putExtra("message", "Read the news").putExtra("link", link);
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is taken, so the test expects this push to be the only notification posted.
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        WebsiteActivity site = Phone.<WebsiteActivity>open(shadowOf(notice.contentIntent).getSavedIntent()).get();
        assertEquals(link, shadowOf(site.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
