/*
 * Accounts and friendships are made on the local server through Phone.post, after which the host's
 * session is stored and the screen is opened. mListView holds the friend rows and checkedListView
 * the strip of picks; rows, strip and name read both of them back as text. reload imitates pause
 * and resume, then waits out the two requests that follow. The first test tracks one set of picks
 * through loading, filtering, unchecking and saving; the second checks that a pick survives a
 * reload.
 */
package com.dravatro.bullbear.page;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting players to an event (the create-event screens start it for result 1545 with the
 * event's id): friends listed, invitees checked, the name filter, the strip of picks, save.
 */
@RunWith(AppRunner.class)
public class AddFriendActivityTest {

    @Test
    public void invitingListsFriendsChecksInviteesFiltersAndReturnsThePicks() throws Exception {
        // Fresh accounts each run, so names, friendships and invitees never carry over from
        // earlier tests.
        User host = Phone.newUser("Host"), alice = Phone.newUser("Alice"), bob = Phone.newUser("Bob"), cara = Phone.newUser("Cara");
        for (User friend : Arrays.asList(alice, bob, cara)) {
            // Each friendship is added from both sides.
            Phone.post("friend/add", Phone.session(host, "targetId", friend.getUserId()));
            Phone.post("friend/add", Phone.session(friend, "targetId", host.getUserId()));
        }
        // The host's private event, being edited, already invites Alice.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times are sent as UTC text; the event starts one hour ahead (3600000 ms) and ends two
        // hours ahead (7200000 ms), so it is still upcoming.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The reply's data is a JSON object holding the new eventId, which the screen then uses to
        // load the existing invitees.
        int eventId = new JSONObject(Phone.post("event/createApprovingEvent", Phone.session(host, "eventHostId", host.getUserId(),
                "eventName", "Friday", "eventHashtag", "fri", "eventPool", 1000, "eventOdd", 2, "eventDesc", "",
                "eventImageUrl", "", "errorImageIdx", 0, "eventStartTime", utc.format(new Date(now + 3600000)),
                "eventEndTime", utc.format(new Date(now + 7200000)), "eventType", 2,
                "players", "[" + alice.getUserId() + "]", "eventCategory", 0)).data).getInt("eventId");

        // The screen's requests use the stored session, so it must be set before opening.
        BaseApp.setUser(host);
        ActivityController<AddFriendActivity> screen = Phone.open(new Intent(RuntimeEnvironment.getApplication(), AddFriendActivity.class)
                .putExtra("eventId", eventId));
        AddFriendActivity pick = screen.get();
        // Both lists load asynchronously, so the test waits for three friend rows and one pick.
        Phone.await("the friends and invitees", () -> pick.mListView.getChildCount() == 3 && pick.checkedListView.getChildCount() == 1);
        // Alice comes checked because the event already invites her.
        assertEquals(Arrays.asList("+" + alice.getUserName(), bob.getUserName(), cara.getUserName()), rows(pick));
        assertEquals(Arrays.asList(alice.getUserName()), strip(pick));
        reload(screen);
        // A reload after loading must not add Alice to the strip a second time.
        assertEquals(Arrays.asList(alice.getUserName()), strip(pick));

        pick.searchEdit.setText("BO");
        // "BO" matches only Bob's name, which shows that the filter ignores case.
        Phone.await("the filter", () -> pick.mListView.getChildCount() == 1);
        assertEquals(Arrays.asList(bob.getUserName()), rows(pick));
        ((CheckBox) pick.mListView.getChildAt(0).findViewById(R.id.checkbox)).performClick();
        // Lets the strip update after the click; Bob is appended after Alice.
        Phone.idle();
        assertEquals(Arrays.asList(alice.getUserName(), bob.getUserName()), strip(pick));

        // Removed in the strip, Alice is unchecked in the list too.
        pick.checkedListView.getChildAt(0).findViewById(R.id.closeButton).performClick();
        // Clearing the filter brings back all three rows, with Alice now unchecked to match the
        // strip.
        pick.searchEdit.setText("");
        Phone.await("the whole list", () -> pick.mListView.getChildCount() == 3);
        assertEquals(Arrays.asList(alice.getUserName(), "+" + bob.getUserName(), cara.getUserName()), rows(pick));
        assertEquals(Arrays.asList(bob.getUserName()), strip(pick));

        // The saved result holds only Bob's id, since Alice's removal in the strip dropped her.
        pick.findViewById(R.id.saveView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertArrayEquals(new int[]{bob.getUserId()}, shadowOf(pick).getResultIntent().getIntArrayExtra("players"));
    }

    @Test
    public void picksStayCheckedWhenTheFriendListReloads() {
        User host = Phone.newUser("Host"), dora = Phone.newUser("Dora");
        Phone.post("friend/add", Phone.session(host, "targetId", dora.getUserId()));
        Phone.post("friend/add", Phone.session(dora, "targetId", host.getUserId()));
        BaseApp.setUser(host);
        // No eventId extra, so no invitees are loaded and the strip starts empty.
        ActivityController<AddFriendActivity> screen = Phone.open(new Intent(RuntimeEnvironment.getApplication(), AddFriendActivity.class));
        AddFriendActivity pick = screen.get();
        Phone.await("the friend", () -> pick.mListView.getChildCount() == 1);
        ((CheckBox) pick.mListView.getChildAt(0).findViewById(R.id.checkbox)).performClick();
        // The checked pick must survive the friend list being fetched again.
        reload(screen);
        assertEquals(Arrays.asList("+" + dora.getUserName()), rows(pick));
        assertEquals(Arrays.asList(dora.getUserName()), strip(pick));
    }

    /** The screen comes back from another app: its lists reload (the invitees after the friends). */
    private static void reload(ActivityController<AddFriendActivity> screen) {
        // Phone.answered waits until no call is in flight; the invitees request is made only after
        // the friends reply, so a single wait could return between the two.
        screen.pause().resume();
        Phone.answered();
        Phone.answered();
    }

    /** The friend rows on screen, a checked one marked "+". */
    private static List<String> rows(AddFriendActivity pick) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < pick.mListView.getChildCount(); i++) {
            View row = pick.mListView.getChildAt(i);
            // A checked row is prefixed with "+".
            rows.add((((CheckBox) row.findViewById(R.id.checkbox)).isChecked() ? "+" : "") + name(row));
        }
        return rows;
    }

    private static List<String> strip(AddFriendActivity pick) {
        List<String> names = new ArrayList<>();
        ViewGroup strip = pick.checkedListView;
        // Names are read in the order the picks appear in the strip.
        for (int i = 0; i < strip.getChildCount(); i++) names.add(name(strip.getChildAt(i)));
        return names;
    }

    /**
     * List rows and strip items both show the name in nameView.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.nameView)).getText().toString();
    }
}
