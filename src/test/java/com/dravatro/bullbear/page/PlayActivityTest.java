/*
 * Drives the stock play screen against the local server through whole rounds, from Call or Put to
 * the settled result dialog. Each test builds its own server state with the helpers: event creates
 * a public event, join returns a game id, begin starts a round as another device would, and json
 * reads any reply. open loads the current market into BaseApp before starting the screen and waits
 * for the leaderboard. The looper's clock is moved with tick and real time with sleeps;
 * awaitDialog and awaitToast wait for new results. Checks compare the screen with what the server
 * settled, read back through score.
 */
package com.dravatro.bullbear.page;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Market;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.support.LocalServer;
import com.dravatro.bullbear.utils.StoreUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock play screen: what it shows, a round from Call or Put to the result the server
 * settled, the refusals, the tutorial round, and its shop and chat buttons.
 */
@RunWith(AppRunner.class)
public class PlayActivityTest {

    @Before
    public void phone() {
        // Animations off (a developer option), or idling the looper runs the clock through a round.
        ValueAnimator.setDurationScale(0f);
        // Sounds are played in these tests as on a real phone.
        Phone.playsSounds();
    }

    @Test
    public void playScreenShowsTheMarketChartLeadersToolsAndUnreadChat() throws Exception {
        // A stock event opened by another user, with the rival joined and chatting, so the board
        // has two players and the chat has an unread message.
        int eventId = event(Phone.newUser("Host"), 0, 0);
        User rival = Phone.newUser("Rival");
        join(rival, eventId);
        int groupId = json("chat/openChat", Phone.session(rival, "eventId", eventId)).getInt("groupId");
        Phone.post("chat/sendMessage", Phone.session(rival, "groupId", groupId, "content", "Hello", "imageUrl", ""));
        User me = Phone.signIn("Player");
        // Buying one x3 tool beforehand makes its count 1 and its button enabled.
        Phone.post("trade/payMul3", Phone.session(me));
        final PlayActivity play = open(eventId, join(me, eventId));
        Phone.await("the unread dot and the market's logo", () -> play.findViewById(R.id.dotView).getVisibility() == View.VISIBLE
                && play.logoView.getDrawable() != null);
        String label = BaseApp.mMarket.getMarketLabel();
        // The background and logo are picked from the Params maps by the current market's label
        // and compared by resource id.
        assertEquals((int) Params.bgs.get(label), shadowOf(play.findViewById(R.id.mView).getBackground()).getCreatedFromResId());
        assertEquals((int) Params.logos.get(label), shadowOf(play.logoView.getDrawable()).getCreatedFromResId());

        // The chart holds at least 60 price points once loaded.
        assertTrue(play.mChart.getData().getDataSetByIndex(0).getEntryCount() >= 60);

        assertEquals(2, play.mListData.size());
        assertEquals("1. " + me.getUserName(), text(play, R.id.nameView));
        // The user comes first on the board with a score of $0, having played no round yet.
        assertEquals("$0", text(play, R.id.scoreView));
        assertEquals("1", text(play, R.id.mul3NumView));
        assertTrue(play.findViewById(R.id.view3x).isEnabled());
        // No x2 tool was bought, so that button stays disabled.
        assertFalse(play.findViewById(R.id.view2x).isEnabled());
    }

    @Test
    public void stockRoundWithAToolStopsEarlyThenRunsToItsEnd() throws Exception {
        int eventId = event(Phone.newUser("Host"), 0, 0);
        User me = Phone.signIn("Player");
        // Turns the music preference on so the round runs with its sound path enabled.
        StoreUtil.setBool(RuntimeEnvironment.getApplication(), "prefMusic", true);
        Phone.post("trade/payMul2", Phone.session(me));
        final PlayActivity play = open(eventId, join(me, eventId));

        // Selects the x2 tool before Call, so this round uses it up.
        play.findViewById(R.id.view2x).performClick();
        play.findViewById(R.id.callButton).performClick();
        final View process = play.findViewById(R.id.processLayout);
        Phone.await("the round", () -> process.getVisibility() == View.VISIBLE);
        // While a round runs the back control is hidden and the shop refuses to open.
        assertEquals(View.GONE, play.findViewById(R.id.backView).getVisibility());
        play.findViewById(R.id.shopButton).performClick();
        assertEquals(play.getString(R.string.cannot_shop_while_playing), ShadowToast.getTextOfLatestToast());

        // Lets real time pass as well, since tick moves only the looper's clock.
        Thread.sleep(1100);
        tick(3);
        Phone.await("the live gain or loss", () -> text(play, R.id.glView).startsWith("$"));
        assertTrue(text(play, R.id.currentScoreView).matches("[0-9,.]+"));

        ((ViewGroup) process).getChildAt(2).performClick(); // Stop
        Dialog first = awaitDialog(null);
        // The server's settled score after one round is that round's net, which the dialog must
        // show.
        double net = score(me, eventId);
        assertResult(first, net);
        // The x2 tool is spent on the server as soon as the round using it ends.
        assertEquals(0, json("user/getGameRank", Phone.session(me, "eventId", eventId)).getInt("mul2"));
        first.findViewById(R.id.dismissButton).performClick();

        play.findViewById(R.id.putButton).performClick();
        Phone.await("the second round", () -> process.getVisibility() == View.VISIBLE);
        // 90 seconds on the looper clock run the second round to its end without Stop.
        tick(90);
        Dialog second = awaitDialog(first);
        // The second round's net is the new total minus the first round's net.
        assertResult(second, score(me, eventId) - net);
        assertEquals(View.VISIBLE, play.findViewById(R.id.backView).getVisibility());
        // The screen's own count for x2 catches up to zero as well.
        Phone.await("the used tool gone from the count", () -> "0".equals(text(play, R.id.mul2NumView)));
    }

    @Test
    public void refusalsShowTheirStringsAndTheEntryLimitAlertClosesTheScreen() throws Exception {
        User host = Phone.newUser("Host");
        int eventId = event(host, 0, 0);
        User me = Phone.signIn("Player");
        Phone.post("trade/payMul2", Phone.session(me));
        // A soccer event on a match and a game in it, kept for the last check.
        int soccerId = event(host, 1, 9001), soccerGame = join(me, soccerId), gameId = join(me, eventId);
        PlayActivity play = open(eventId, gameId);
        View call = play.findViewById(R.id.callButton);

        // Another device of the user's used the x2 tool that this screen still counts ...
        Phone.post("play/finish", Phone.session(me, "playId", begin(me, gameId, 2).getInt("playId")));
        play.findViewById(R.id.view2x).performClick();
        call.performClick();
        // Each tapAgain waits past the 2 s tap guard; every refusal sets up its condition while
        // the earlier ones stay in place.
        awaitToast(play.getString(R.string.beginPlay_605));
        // ... and left a round running there.
        begin(me, gameId, 1);
        tapAgain(call);
        awaitToast(play.getString(R.string.beginPlay_604));
        // The user put nearly everything into another event's pool.
        double worth = json("user/getUserInfo", Phone.session(me)).getDouble("netWorth");
        // Funding another event with all but 1,000 of the user's net worth leaves 1,000.
        Phone.post("event/fundEvent", Phone.session(me, "eventId", event(host, 0, 0), "fundValue", worth - 1000));
        tapAgain(call);
        awaitToast(play.getString(R.string.beginPlay_603, 20));
        // The host moved the start to tomorrow.
        Phone.post("event/updateApprovingEvent", Phone.session(host, "eventId", eventId, "eventName", "Stock Cup", "eventHashtag", "cup",
                "eventDesc", "", "eventImageUrl", "", "eventStartTime", utc(86400000L), "eventEndTime", utc(2 * 86400000L), "eventType", 0));
        tapAgain(call);
        awaitToast(play.getString(R.string.beginPlay_602));

        tick(10); // the leaders refresh with the user's net worth below the entry limit
        // The refreshed board triggers an alert with the entry limit that, once confirmed, closes
        // the screen.
        AlertDialog alert = (AlertDialog) awaitDialog(null);
        assertEquals(play.getString(R.string.format_join_limit, 20),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.await("the screen to close", play::isFinishing);

        // A soccer game on the stock screen (as pushes used to open it) is not a stock game.
        open(soccerId, soccerGame).findViewById(R.id.callButton).performClick();
        awaitToast(play.getString(R.string.beginPlay_601));
    }

    @Test
    public void tutorialRoundRunsItsPagesWithoutAPlayAndDoneMarksTheUserTaught() throws Exception {
        User me = Phone.signIn("Learner");
        // Event and game id -1 open the tutorial; open skips the leaders wait for ids not above
        // zero.
        PlayActivity play = open(-1, -1);
        assertEquals(play.getString(R.string.tutorial_game), text(play, R.id.titleView));
        play.page8.performClick();
        // An UP event at (1, 1), in the left half of the page, is enough to start the round.
        play.page9.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)); // left half: Call
        Phone.await("the tutorial round", () -> play.findViewById(R.id.processLayout).getVisibility() == View.VISIBLE);
        tick(5);
        // Five seconds into the round the next page of the guide appears over it.
        assertEquals(View.VISIBLE, play.page11.getVisibility());
        play.page11.performClick();
        // Together with the earlier 5 s, this runs the round past its end.
        tick(86);
        Dialog result = awaitDialog(null);
        // The tutorial's result hides the stop hint shown after a stopped round.
        assertEquals(View.GONE, result.findViewById(R.id.stopHintView).getVisibility());
        result.findViewById(R.id.dismissButton).performClick();
        // The guide shows the user's own refer code.
        assertEquals(me.getReferCode(), text(play, R.id.referView));
        play.page14.performClick();
        // The user closes the last page and plays a second guided round on the same screen.
        Dialog last = awaitDialog(result);
        // Cancelling the last page leaves the screen open for a second guided round.
        last.cancel();
        tapAgain(play.findViewById(R.id.callButton));
        Phone.await("the second round", () -> play.findViewById(R.id.processLayout).getVisibility() == View.VISIBLE);
        tick(90);
        Dialog second = awaitDialog(last);
        second.findViewById(R.id.dismissButton).performClick();
        // After the second round the last page comes back, and Done then closes the screen.
        assertEquals(View.VISIBLE, play.page14.getVisibility());
        play.page14.performClick();
        awaitDialog(second).findViewById(R.id.doneButton).performClick();
        Phone.await("the screen to close", play::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        // Done marks the user taught on the server and in the local preference.
        assertEquals(1, json("user/getUserInfo", Phone.session(me)).getInt("taught"));
        assertTrue(StoreUtil.getBoolDefaultFalse(play, "prefTeach0"));
        // Tutorial rounds are not recorded as plays: today's list is empty.
        assertEquals("[]", Phone.post("play/getPlayToday", Phone.session(me, "nowTime", "")).data);
    }

    @Test
    public void shopOpensTheStoreAndChatOpensTheEventsChat() throws Exception {
        User host = Phone.newUser("Host");
        int eventId = event(host, 0, 0), bankrupt = event(host, 0, 0);
        User me = Phone.signIn("Player");
        // A round runs when its event goes bankrupt and the screen closes: the next one starts idle.
        PlayActivity closed = open(bankrupt, join(me, bankrupt));
        closed.findViewById(R.id.callButton).performClick();
        Phone.await("the round", () -> closed.findViewById(R.id.processLayout).getVisibility() == View.VISIBLE);
        // A pool value of -1 makes the event bankrupt while its round is still running.
        LocalServer.get().setEventPool(bankrupt, -1, 0);
        tick(10);
        // The bankrupt event's screen closes itself within the next refresh.
        Phone.await("the screen to close", closed::isFinishing);
        // The next screen opened on another event starts idle, which the shop tap below relies on.
        final PlayActivity play = open(eventId, join(me, eventId));

        play.findViewById(R.id.shopButton).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        play.findViewById(R.id.chatView).performClick();
        // The chat screen opens only after the group id comes back from the server.
        Phone.await("the chat", () -> shadowOf(play).peekNextStartedActivity() != null);
        Intent chat = shadowOf(play).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat must open the group that the server gives for this event.
        assertEquals(json("chat/openChat", Phone.session(me, "eventId", eventId)).getInt("groupId"), chat.getIntExtra("groupId", 0));
    }

    /** A public event of the host's: stock (category 0) open from an hour ago, or soccer on a match. */
    static int event(User host, int category, int matchId) {
        // Pool 10000 and odd 1.5, which match the eventOdd that open passes; optInt yields 0 if
        // the reply carries no eventId.
        return json("event/createApprovingEvent", Phone.session(host, "eventHostId", host.getUserId(), "eventName", "Cup",
                "eventHashtag", "cup", "eventPool", 10000, "eventOdd", 1.5, "eventDesc", "", "eventImageUrl", "", "errorImageIdx", 0,
                "eventStartTime", utc(-3600000L), "eventEndTime", utc(3600000L), "eventType", 0, "players", "[]",
                "eventCategory", category, "matchId", matchId)).optInt("eventId");
    }

    static String utc(long fromNowMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + fromNowMs));
    }

    /** The user joined the event (as its Play button does); returns the game id. */
    static int join(User user, int eventId) {
        return json("game/joinGame", Phone.session(user, "eventId", eventId)).optInt("gameId");
    }

    /** A round begun on another of the user's devices. */
    private static JSONObject begin(User me, int gameId, int multiplier) {
        return json("play/begin", Phone.session(me, "gameId", gameId, "symbol", BaseApp.mMarket.getMarketSymbol(),
                "startPrice", 1, "isCall", 1, "marketParam", 1, "multiplier", multiplier));
    }

    /** The stand-in's answer to a form post (what others or the past did), as JSON. */
    static JSONObject json(String path, Object... keyValues) {
        try {
            // A reply that is not a JSON object fails the test with the parse error as its cause.
            return new JSONObject(Phone.post(path, keyValues).data);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen as the event screen opens it, once Home has loaded the current market. */
    private static PlayActivity open(int eventId, int gameId) {
        // The screen reads the current market from BaseApp, so it must be loaded before the screen
        // is started.
        BaseApp.mMarket = Params.gson.fromJson(Phone.post("market/getCurrMarket").data, Market.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("eventId", eventId).putExtra("gameId", gameId).putExtra("eventOdd", 1.5);
        final PlayActivity play = Phone.<PlayActivity>open(intent).get();
        // Waits for the board only for a real event; the tutorial has no board to load.
        if (eventId > 0) Phone.await("the leaders", () -> !play.mListData.isEmpty());
        return play;
    }

    /** The user's score in the event: the sum of the nets the server settled. */
    static double score(User me, int eventId) {
        return json("user/getGameRank", Phone.session(me, "eventId", eventId)).optDouble("gameScore");
    }

    static void tick(int seconds) {
        // Runs every task due within that many seconds of looper time; real time does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Dialog awaitDialog(final Dialog after) {
        // Passing the previous dialog as after skips it, so only a newer dialog that is showing
        // satisfies the wait.
        Phone.await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != after
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A second tap on a button that drops taps within 2 s of the last one. */
    private static void tapAgain(View button) throws InterruptedException {
        // 2.1 s is just past the button's 2 s guard, so this tap is not dropped.
        Thread.sleep(2100);
        button.performClick();
    }

    static void awaitToast(final String text) {
        // Clearing earlier toasts first stops an identical older one from satisfying the wait at
        // once.
        ShadowToast.reset();
        Phone.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The win or lose dialog with the server's net; the stand-in settles in real time, only seconds in: "stopped". */
    static void assertResult(Dialog dialog, double net) {
        // The title is the first child of the amount view's parent.
        TextView title = (TextView) ((ViewGroup) dialog.findViewById(R.id.PLView).getParent()).getChildAt(0);
        // A net of zero or more counts as a win, a negative one as a loss.
        assertEquals(dialog.getContext().getString(net >= 0 ? R.string.play_win_title : R.string.play_lose_title), title.getText().toString());
        // The amount is shown without a sign, formatted with the app's number format.
        assertEquals("$" + Params.numFormat.format(Math.abs(net)), ((TextView) dialog.findViewById(R.id.PLView)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.stopHintView).getVisibility());
    }
}
