/*
 * Checks trade history reached from Profile. The user plays one round on each of three events
 * hosted by someone else, with backdating in between, and hosts one event of their own. Each day
 * tab of the player fragment must list one row with that event's name, host and net, and a tab
 * button must be selectable. The role button must switch the container to the hosted list, showing
 * the user's event and its pool.
 */
package com.dravatro.bullbear.page;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.support.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dravatro.bullbear.page.ProfileTest.beginRound;
import static com.dravatro.bullbear.page.ProfileTest.finishRound;
import static com.dravatro.bullbear.page.ProfileTest.newEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Trade history, opened from Profile: the player's rounds under today, yesterday and two days
 * ago, and the role button's switch to the events the user hosted.
 */
@RunWith(AppRunner.class)
public class TradeHistoryTest {

    @Test
    public void historyListsRoundsByDayAndHostedEvents() {
        User host = Phone.newUser("Hal");
        User user = Phone.signIn("Ida");
        String[] names = {"Today's event", "Yesterday's event", "Older event"};
        // nets[day] keeps what finishRound returned, which becomes the profit expected on that
        // day's row.
        double[] nets = new double[3];
        // Rounds are played oldest first; backdateRounds(…, 1) runs after the day-2 and day-1
        // rounds, so the first round gets two calls, the second one call and today's none.
        for (int day = 2; day >= 0; day--) {
            nets[day] = finishRound(user, beginRound(user, newEvent(host, names[day]), true));
            if (day > 0) LocalServer.get().backdateRounds(user.getUserId(), 1);
        }
        // Gives the host tab exactly one event to list.
        newEvent(user, "Ida's own event");

        ProfileActivity profile = ProfileTest.openProfile();
        ProfileTest.viewWithText(profile, R.string.trade_history).performClick();
        TradeHistoryActivity history = Phone.next(profile);
        // The day pages are found by type, so the order of getFragments does not matter.
        TradePlayFragment player = (TradePlayFragment) history.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        final ListView[] days = new ListView[3];
        for (Object page : player.getChildFragmentManager().getFragments()) {
            if (page instanceof Trade1Fragment) days[0] = ((Trade1Fragment) page).mListView;
            if (page instanceof Trade2Fragment) days[1] = ((Trade2Fragment) page).mListView;
            if (page instanceof Trade3Fragment) days[2] = ((Trade3Fragment) page).mListView;
        }
        // Each day loads on its own, so all three must have rows before any is checked.
        Phone.await("three days of rounds", new Phone.Condition() {
            @Override
            public boolean holds() {
                return days[0].getCount() > 0 && days[1].getCount() > 0 && days[2].getCount() > 0;
            }
        });
        for (int day = 0; day < 3; day++) {
            assertEquals(1, days[day].getCount());
            // A null convertView makes the adapter build a fresh row to read.
            View row = days[day].getAdapter().getView(0, null, days[day]);
            assertEquals(names[day], text(row, R.id.nameView));
            assertEquals(host.getUserName(), text(row, R.id.hostNameView));
            assertEquals(BaseApp.cashFormat(nets[day]), text(row, R.id.profitView));
        }
        // The second tab button must become selected when tapped.
        player.btnGroupLayout.getChildAt(1).performClick();
        assertTrue(player.btnGroupLayout.getChildAt(1).isSelected());

        history.findViewById(R.id.roleButton).performClick();
        // After the tap the button reads "host" and the container holds TradeHostFragment.
        assertEquals(history.getString(R.string.host), ((TextView) history.findViewById(R.id.roleButton)).getText().toString());
        final TradeHostFragment hosted = (TradeHostFragment) history.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        Phone.await("the hosted events", new Phone.Condition() {
            @Override
            public boolean holds() {
                return hosted.mListView.getCount() > 0;
            }
        });
        assertEquals(1, hosted.mListView.getCount());
        View row = hosted.mListView.getAdapter().getView(0, null, hosted.mListView);
        assertEquals("Ida's own event", text(row, R.id.nameView));
        // The user's own event is expected to show a pool of 10000.
        assertEquals(BaseApp.cashFormat(10000), text(row, R.id.currentPoolView));
    }

    /**
     * Reads the text of a TextView inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
