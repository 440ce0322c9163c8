/*
 * Each test feeds data pushes to MyFirebaseMessagingService through push, then inspects the
 * notifications held by the shadow NotificationManager and the broadcasts recorded by the shadow
 * application. opened pushes once, finds the notification under the expected id, and checks its
 * title and text and that a tap opens the expected screen with every pushed extra. The expected
 * ids show the rule under test: a chat push (type 0) is posted under its groupId, types 2 to 7
 * under -1 to -6, and type 1 under 0.
 */
package com.dravatro.bullbear.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.page.ChatActivity;
import com.dravatro.bullbear.page.EventActivity;
import com.dravatro.bullbear.page.InfoActivity;
import com.dravatro.bullbear.page.MainActivity;
import com.dravatro.bullbear.page.WebsiteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes: each data type becomes its notification opening its screen; chat and bankrupt pushes
 * are broadcast to the open screens; notifyOn 0 shows nothing.
 */
@RunWith(AppRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test, since JUnit makes a new instance per test method and Robolectric a new
     * application per test.
     */
    private final ShadowNotificationManager notices =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void eachPushTypePostsItsNotificationOpeningItsScreen() {
        opened(7, "0", ChatActivity.class, "groupId", "7");
        // The broadcast carries groupId as an int, though the push gave the string "7".
        Intent sent = broadcast("push_chat");
        assertEquals(7, sent.getIntExtra("groupId", 0));
        // A default of -1 keeps a missing type apart from type 0.
        assertEquals(0, sent.getIntExtra("type", -1));
        opened(-1, "2", InfoActivity.class, "userId", "31");
        opened(-2, "3", InfoActivity.class, "userId", "32");
        opened(-3, "4", EventActivity.class, "eventId", "41");
        sent = broadcast("push_event");
        assertEquals(41, sent.getIntExtra("eventId", 0));
        assertEquals(4, sent.getIntExtra("type", -1));
        opened(-4, "5", EventActivity.class, "eventId", "51");
        opened(-5, "6", WebsiteActivity.class, "link", "https://in.example/news");
        // Type 7 names no screen: the tap is an ACTION_VIEW on the link, so screen is null and
        // only action and data are checked.
        Intent out = opened(-6, "7", null, "link", "https://out.example/");
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://out.example/", out.getDataString());
        opened(0, "1", MainActivity.class);
    }

    @Test
    public void notifyOnZeroShowsNothingButStillBroadcasts() {
        // notifyOn "0" suppresses the notification for both a chat and an event push.
        push("0", "groupId", "8", "notifyOn", "0");
        push("5", "eventId", "52", "notifyOn", "0");
        assertEquals(0, notices.size());
        assertEquals(8, broadcast("push_chat").getIntExtra("groupId", 0));
    }

    @Test
    public void anEarlierNotificationStillOpensItsOwnTarget() {
        push("0", "groupId", "7");
        push("0", "groupId", "8");
        push("2", "userId", "31");
        push("3", "userId", "32");
        push("4", "eventId", "41");
        push("5", "eventId", "51");
        // All six pushes are posted before any tap, so each tap proves its notification kept its
        // own extras rather than a later push's for the same screen.
        assertEquals(7, tap(7).getIntExtra("groupId", 0));
        assertEquals(31, tap(-1).getIntExtra("userId", 0));
        assertEquals(41, tap(-3).getIntExtra("eventId", 0));
    }

    /** What a tap on the notification posted under this id opens. */
    private Intent tap(int id) {
        return shadowOf(notices.getNotification(id).contentIntent).getSavedIntent();
    }

    /** Delivers a data push of this type, as the push service does. */
    private void push(String type, String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("type", type).putExtra("title", "Bull").putExtra("message", "text " + type);
        // Data comes as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Pushes; the notification posted under this id shows the push's texts and a tap opens this
     * screen (if given) with the push's data. Returns what a tap opens.
     */
    private Intent opened(int id, String type, Class<?> screen, String... data) {
        push(type, data);
        Notification notification = notices.getNotification(id);
        assertEquals("Bull", shadowOf(notification).getContentTitle().toString());
        assertEquals("text " + type, shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        if (screen != null) {
            assertEquals(screen.getName(), tap.getComponent().getClassName());
            for (int i = 0; i < data.length; i += 2)
                assertEquals(data[i + 1], String.valueOf(tap.getExtras().get(data[i])));
        }
        return tap;
    }

    private Intent broadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searched from the end so the newest broadcast of the action wins when one test sends
        // several.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        throw new AssertionError("no " + action + " broadcast");
    }
}
