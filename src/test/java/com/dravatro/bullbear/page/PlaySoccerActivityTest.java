/*
 * Robolectric tests of PlaySoccerActivity against server data. Each test signs in a fan, joins an
 * event and opens the screen through open, which blocks until the leaders list has rows. The first
 * test checks the chart, clock, score, banner, event popup, stat rows and leaders for a live
 * match, then opens a second event and checks its countdown. The second test plays a round on the
 * away side and ends at the result dialog. The setup before each test runs animations at zero
 * duration and calls Phone.playsSounds.
 */
package com.dravatro.bullbear.page;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.MatchDetail;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.utils.StoreUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.dravatro.bullbear.page.PlayActivityTest.assertResult;
import static com.dravatro.bullbear.page.PlayActivityTest.awaitDialog;
import static com.dravatro.bullbear.page.PlayActivityTest.event;
import static com.dravatro.bullbear.page.PlayActivityTest.join;
import static com.dravatro.bullbear.page.PlayActivityTest.json;
import static com.dravatro.bullbear.page.PlayActivityTest.score;
import static com.dravatro.bullbear.page.PlayActivityTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The soccer play screen on the stand-in's live match (kicked off 30 minutes before the server
 * started) and on the one to come (three hours after), and a round on it.
 */
@RunWith(AppRunner.class)
public class PlaySoccerActivityTest {

    /**
     * With the duration scale at 0, ValueAnimator animations end at once, so the visibility checks
     * below do not depend on animation timing.
     */
    @Before
    public void phone() {
        ValueAnimator.setDurationScale(0f);
        Phone.playsSounds();
    }

    @Test
    public void soccerScreenShowsTheSituationLiveEventsDetailsLeadersAndKickOffCountdown() throws Exception {
        User host = Phone.newUser("Host");
        // The third argument given to event is passed again as matchId when each event is opened
        // below, so 9001 and 9002 must stay paired with live and later.
        int live = event(host, 1, 9001), later = event(host, 1, 9002);
        User me = Phone.signIn("Fan");
        final PlaySoccerActivity play = open(live, join(me, live), 9001);
        // Waiting for all three conditions keeps the asserts below from running against a
        // half-filled screen.
        Phone.await("the match", () -> !play.mValueListData.isEmpty() && play.chartLayout.getVisibility() == View.VISIBLE
                && !text(play.matchScoreView).equals(play.getString(R.string.play_soccer_score_none)));

        assertTrue(play.mChart.getData().getDataSetByIndex(0).getEntryCount() > 30);
        // The match clock shows whole minutes, such as "34:00".
        assertTrue(text(play.timeView).matches("\\d+:00"));
        // The expected score comes from the server's soccer/getTimediff reply for the same match
        // under the fan's session, not from a fixed value.
        JSONObject result = json("soccer/getTimediff", Phone.session(me, "matchId", 9001)).getJSONObject("match").getJSONObject("result");
        assertEquals(result.getInt("home") + ":" + result.getInt("away"), text(play.matchScoreView));
        assertEquals("RLI", text(play.homeNameBannerView));
        assertTrue(text(play.barHomeScore).startsWith("$") && text(play.barAwayScore).startsWith("$"));

        List<String> names = new ArrayList<>();
        // Each match_values entry is comma-separated, and its second field names a string resource
        // that is resolved through BaseApp.getStringIdentifier. The resulting display names are
        // what the stat rows and popups may show.
        for (String value : play.getResources().getStringArray(R.array.match_values)) {
            names.add(play.getString(BaseApp.getStringIdentifier(play, value.split(",")[1])));
        }
        // The latest feed event pops up on its side (a goal or a card shows its picture instead).
        boolean home = play.homePopLayout.getVisibility() == View.VISIBLE;
        if (home || play.awayPopLayout.getVisibility() == View.VISIBLE) {
            assertTrue(names.contains(text(home ? play.homeNameView : play.awayNameView)));
            String time = text(home ? play.homeTimeView : play.awayTimeView);
            // A popup time reads like 34'12"; the minutes before the apostrophe must be at least
            // 30.
            assertTrue(time, time.matches("\\d+'\\d+\"") && Integer.parseInt(time.split("'")[0]) >= 30);
            // The mark is either empty or a signed number such as +1 or -2.
            assertTrue(text(home ? play.homeMarkView : play.awayMarkView).matches("([+-]\\d+)?"));
        } else {
            assertEquals(View.VISIBLE, play.goalView.getVisibility());
        }

        // There is one stat row for each match_values entry.
        assertEquals(names.size(), play.mValueListData.size());
        // Row 0 is built fresh here, with a null convertView, so the later getView calls that pass
        // row test rebinding.
        View row = play.mValueListAdapter.getView(0, null, play.valueListView);
        assertEquals(names.get(0), ((TextView) row.findViewById(R.id.nameView)).getText().toString());
        // Rebinding the row: a penalty value keeps its first digit; a value that is no number
        // shows as sent, with empty bars, not the numbers the row showed before.
        play.mValueListData.set(0, stat("Penalty", "1(3)", "0(0)"));
        // For "1(3)" against "0(0)", the texts become "1" and "0", and the home bar fills to 100
        // while the away bar stays at 0.
        assertEquals("1 0 100 0", numbers(play.mValueListAdapter.getView(0, row, play.valueListView)));
        play.mValueListData.set(0, stat("Ball possession", "55%", "45%"));
        // "55%" is not parsed as a number, so both bars must drop to 0 instead of keeping the 100
        // left by the penalty row.
        assertEquals("55% 45% 0 0", numbers(play.mValueListAdapter.getView(0, row, play.valueListView)));
        // The first nameView in the activity's view tree is expected to be the top leader row,
        // showing rank 1 for the fan who joined.
        assertEquals("1. " + me.getUserName(), text((TextView) play.findViewById(R.id.nameView)));

        final PlaySoccerActivity next = open(later, join(me, later), 9002);
        Phone.await("the countdown", () -> next.countdownView.getVisibility() == View.VISIBLE);
        assertEquals(play.getString(R.string.match_about_start), text(next.startEndView));
        // The countdown format is HH:mm:ss, and the hours must be 00 to 02 because kick-off is
        // under three hours away.
        assertTrue(text(next.countdownView).matches("0[0-2]:\\d\\d:\\d\\d"));
        // No chart is shown before kick-off.
        assertEquals(View.GONE, next.chartLayout.getVisibility());
    }

    @Test
    public void soccerRoundOnTheAwaySideEndsInTheSoccerResultDialog() throws Exception {
        int live = event(Phone.newUser("Host"), 1, 9001);
        User me = Phone.signIn("Fan");
        // Music is switched on in preferences so the round runs with sound enabled.
        StoreUtil.setBool(RuntimeEnvironment.getApplication(), "prefMusic", true);
        final PlaySoccerActivity play = open(live, join(me, live), 9001);

        play.findViewById(R.id.awayButton).performClick();
        // The processLayout becoming visible marks the start of the round begun by the away
        // button.
        Phone.await("the round", () -> play.processLayout.getVisibility() == View.VISIBLE);
        play.findViewById(R.id.shopButton).performClick();
        // The shop is refused with a toast while a round is running.
        assertEquals(play.getString(R.string.cannot_shop_while_playing), ShadowToast.getTextOfLatestToast());
        tick(90);
        // After tick(90), the dialog found by awaitDialog(null) must match the score the server
        // holds for this fan and event. The handleLayout must also be visible again.
        assertResult(awaitDialog(null), score(me, live));
        assertEquals(View.VISIBLE, play.handleLayout.getVisibility());
    }

    /** The screen as the event screen opens it for a soccer event. */
    private static PlaySoccerActivity open(int eventId, int gameId, int matchId) {
        // The extras eventId, gameId, eventOdd and matchId are the values the activity is opened
        // with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaySoccerActivity.class).putExtra("eventId", eventId)
                .putExtra("gameId", gameId).putExtra("eventOdd", 1.5).putExtra("matchId", matchId);
        final PlaySoccerActivity play = Phone.<PlaySoccerActivity>open(intent).get();
        // Every test starts only after mListData has at least one leader.
        Phone.await("the leaders", () -> !play.mListData.isEmpty());
        return play;
    }

    private static MatchDetail.ValueBean stat(String name, String home, String away) {
        // Gson reads this lenient, single-quoted JSON. The name and values are inserted raw, so
        // none of them may contain a single quote.
        return Params.gson.fromJson("{name:'" + name + "',value:{home:'" + home + "',away:'" + away + "'}}",
                MatchDetail.ValueBean.class);
    }

    /** A stat row's home and away texts and bars. */
    private static String numbers(View row) {
        // The four parts are joined with spaces, for example "55% 45% 0 0".
        return text((TextView) row.findViewById(R.id.homeDataView)) + " " + text((TextView) row.findViewById(R.id.awayDataView))
                + " " + ((ProgressBar) row.findViewById(R.id.homeBarView)).getProgress()
                + " " + ((ProgressBar) row.findViewById(R.id.awayBarView)).getProgress();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
