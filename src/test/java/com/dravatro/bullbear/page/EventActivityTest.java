/*
 * Drives the event screen against the local server: event() creates an event through the host's
 * session with default form values, open() starts the screen with only an eventId and waits until
 * the name is filled, and push() feeds the Firebase messaging service the message that makes an
 * open screen reload. The tests check the displayed fields, the pool's refresh after a push, where
 * the Play button leads and its entry-limit alert, and the two sharing routes. Each test first
 * creates its own users and event, so the screen reads server state the test has just written.
 */
package com.dravatro.bullbear.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.service.MyFirebaseMessagingService;
import com.dravatro.bullbear.support.LocalServer;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event screen: what it shows, joining, sharing. */
@RunWith(com.dravatro.bullbear.AppRunner.class)
public class EventActivityTest {

    /** An event hosted by host (a public stock event by default), as the host's app creates it. */
    static int event(User host, Object... more) throws Exception {
        // The start is an hour back and the end 26 hours ahead, so the event is running and its
        // remaining time reads about one day and two hours.
        long now = System.currentTimeMillis();
        Object[] form = {"eventName", "Cup Night", "eventHashtag", "cupnight", "eventDesc", "A night of cups",
                "eventPool", "5000", "eventOdd", "2.5", "eventType", "0", "eventCategory", "0",
                "eventStartTime", utc(now - 3600000), "eventEndTime", utc(now + 26 * 3600000L)};
        // Extra key/value pairs go after the defaults; the tests pass keys such as eventCategory
        // or eventPool to replace a default.
        Object[] all = Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        ApiResult r = Phone.post("event/createApprovingEvent", Phone.session(host, all));
        // Either success status passes; on failure the server's reply body becomes the assertion
        // message.
        assertTrue(r.data, r.status == 200 || r.status == 201);
        return new JSONObject(r.data).getInt("eventId");
    }

    /**
     * Formats as UTC wall time, the form the event times are sent in; 0 ms gives "1970-01-01
     * 00:00:00".
     */
    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** The screen as pushes, notifications and Main open it: with eventId alone. */
    static EventActivity open(int eventId) {
        final EventActivity ev = Phone.<EventActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                EventActivity.class).putExtra("eventId", eventId)).get();
        // The name view stays empty until the event info has loaded, so a non-empty name marks the
        // screen as filled in.
        Phone.await("the event", new Phone.Condition() {
            @Override
            public boolean holds() {
                return ev.nameView.getText().length() > 0;
            }
        });
        return ev;
    }

    private static void push(int eventId) {
        // The type and the eventId travel as strings, as in a Firebase data payload.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("type", "4").putExtra("eventId", String.valueOf(eventId));
        // startCommand hands the intent to the service as if the push had just arrived, which is
        // how the open screen learns to reload.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static void awaitText(final TextView view, final String text) {
        Phone.await(text, new Phone.Condition() {
            @Override
            public boolean holds() {
                return view.getText().toString().equals(text);
            }
        });
    }

    @Test
    public void showsEventLeadersAndRefreshesOnPush() throws Exception {
        User host = Phone.newUser("Host");
        int id = event(host);
        User[] players = {Phone.newUser("Ann"), Phone.newUser("Ben"), Phone.newUser("Cat"), Phone.newUser("Dan")};
        for (User p : players) assertEquals(200, Phone.post("game/joinGame", Phone.session(p, "eventId", id)).status);
        Phone.signIn("Viewer");

        final EventActivity ev = open(id);
        // Four players joined; once the leaders load, the podium takes the first three and the
        // adapter settles at two rows.
        Phone.await("the leaders", new Phone.Condition() {
            @Override
            public boolean holds() {
                return ev.mListView.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Cup Night|A night of cups", ev.nameView.getText() + "|" + ev.descView.getText());
        assertEquals("Pool: $5,000", ev.poolView.getText().toString());
        assertEquals("Odds: 2.5", ev.oddView.getText().toString());
        // About 26 hours remain, e.g. 25 h 59 min 58 s reads "1d 01:59:58"; the pattern accepts
        // hour 01 or 02 so a slow run still matches.
        assertTrue(ev.timeView.getText().toString(), ev.timeView.getText().toString().matches("1d 0[12]:\\d\\d:\\d\\d"));
        // The viewer is not the host, so the edit pencil stays hidden.
        assertEquals(View.GONE, ev.pencilView.getVisibility());
        // The hashtag shows only after the show/hide button is pressed.
        ev.mShowHideButton.performClick();
        assertEquals(View.VISIBLE, ev.hashtagView.getVisibility());
        assertEquals("#cupnight", ev.hashtagView.getText().toString());
        int[] podium = {R.id.firstName, R.id.secondName, R.id.thirdName};
        for (int i = 0; i < 3; i++)
            assertEquals(players[i].getUserName(), ((TextView) ev.findViewById(podium[i])).getText().toString());
        // The second adapter row names the fourth player with the prefix "1. ".
        View row = ev.mListView.getAdapter().getView(1, null, ev.mListView);
        assertEquals("1. " + players[3].getUserName(), ((TextView) row.findViewById(R.id.nameView)).getText().toString());

        // The host adds 1000, but the screen shows it only after the push: 5000 + 1000 reads
        // "Pool: $6,000".
        assertEquals(200, Phone.post("event/fundEvent", Phone.session(host, "eventId", id, "fundValue", "1000")).status);
        push(id);
        awaitText(ev.poolView, "Pool: $6,000");

        // The pool is set on the server directly; after the push the screen shows the bankrupted
        // text in red and disables Play, and after the next change (last argument 1) it shows the
        // infinity text and enables Play again.
        LocalServer.get().setEventPool(id, -1, 0);
        push(id);
        awaitText(ev.poolView, ev.getString(R.string.event_bankrupted));
        assertEquals(Color.RED, ev.poolView.getCurrentTextColor());
        assertFalse(ev.playButton.isEnabled());

        LocalServer.get().setEventPool(id, -1, 1);
        push(id);
        awaitText(ev.poolView, ev.getString(R.string.infinity));
        assertTrue(ev.playButton.isEnabled());
    }

    @Test
    public void joinOpensThePlayScreenOfTheLoadedEvent() throws Exception {
        User host = Phone.newUser("Host");
        // Category 1 with a matchId, so Play leads to the soccer play screen carrying that match.
        int id = event(host, "eventCategory", "1", "matchId", "9001");
        Phone.signIn("Player");
        BaseApp.isFootball = false; // the app in stock mode, as a push finds it

        final EventActivity ev = open(id);
        // Joining goes to the server first and the play screen starts only after its answer, hence
        // the wait.
        ev.playButton.performClick();
        Phone.await("the play screen", new Phone.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(ev).peekNextStartedActivity() != null;
            }
        });
        Intent play = shadowOf(ev).getNextStartedActivity();
        assertEquals(PlaySoccerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(9001, play.getIntExtra("matchId", 0));
        assertEquals(id, play.getIntExtra("eventId", 0));
        // The join returns a new game id, which is passed on with the match and event ids.
        assertTrue(play.getIntExtra("gameId", 0) > 0);

        // Until the event has loaded (here its load failed), Play does nothing.
        Phone.drops("event/getEventInfo");
        // open() would wait for a name that never comes, so the activity is built directly.
        EventActivity early = Phone.<EventActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                EventActivity.class).putExtra("eventId", id)).get();
        early.playButton.performClick();
        // Gives any late callback time to run before the looper is drained, so a missing start is
        // not just a slow one.
        Thread.sleep(1000);
        Phone.idle();
        assertNull(shadowOf(early).getNextStartedActivity());
    }

    @Test
    public void belowTheEntryLimitTheAlertLeadsToRefer() throws Exception {
        User host = Phone.newUser("Host");
        // A pool of 100000 plus five funders of 100000 each makes 600000, so the new user meets
        // the entry-limit alert instead of joining.
        int id = event(host, "eventPool", "100000");
        for (int i = 0; i < 5; i++)
            assertEquals(200, Phone.post("event/fundEvent", Phone.session(Phone.newUser("Fan"), "eventId", id, "fundValue", "100000")).status);
        Phone.signIn("Poor");

        EventActivity ev = open(id);
        ev.playButton.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert's message is the join-limit text formatted with 20.
        assertEquals(ev.getString(R.string.format_join_limit, 20), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Confirming the alert opens the refer screen.
        assertEquals(ReferActivity.class.getName(), shadowOf(ev).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharesTheHashtagAndHandsFacebookTheLink() throws Exception {
        int id = event(Phone.newUser("Host"));
        Phone.signIn("Sharer");
        // The Facebook share runs later in this test, so the INTERNET permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        EventActivity ev = open(id);
        // Tapping the hashtag starts a chooser; the SEND intent itself sits inside it as
        // EXTRA_INTENT.
        ev.hashtagView.performClick();
        Intent chooser = shadowOf(ev).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link carries the event's hashtag as its tag parameter.
        assertEquals("http://app-share.example/event/?tag=cupnight", send.getStringExtra(Intent.EXTRA_TEXT));

        // The share button is found by its label, not by id.
        click(ev.getWindow().getDecorView(), ev.getString(R.string.event_share));
        Intent facebook = shadowOf(ev).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        Bundle args = facebook.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals("feed", args.getString("action"));
        // The event name is single-quoted with its space percent-encoded, imageUrl is empty, and
        // the event id ends the link.
        assertEquals("http://app-share.example/share.php?type=0&eventName='Cup%20Night'&imageUrl=&eventId=" + id,
                args.getBundle("params").getString("link"));
        // A cancelled result from the Facebook activity makes the screen toast its share-cancel
        // text.
        shadowOf(ev).receiveResult(facebook, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(facebook, null,
                new FacebookOperationCanceledException()));
        assertEquals(ev.getString(R.string.share_cancel), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals text and returns what
     * performClick returns; a match with no click listener returns false, so the search goes on to
     * later views, and no match at all also gives false.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
