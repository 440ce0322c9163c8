/*
 * Exercises the main screen, starting it as a signed-in user and checking its page switching, the
 * first-run tutorial overlays, what appears at launch and the weekly regular-event prompt.
 * freshStart resets the static state that the app keeps between screens, because every test runs
 * in one JVM and earlier tests would otherwise leave it changed. start and open launch Main with
 * or without the tutorial already marked done, and page and listed find a fragment or a listed
 * event for the other tests to inspect. Several checks wait on server replies and then drive the
 * looper's clock to reach timed effects.
 */
package com.dravatro.bullbear.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.MyEvent;
import com.dravatro.bullbear.support.LocalServer;
import com.dravatro.bullbear.utils.StoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its five pages, the tutorial for a new user and what the launch brings. */
@RunWith(AppRunner.class)
public class MainActivityTest {

    /** A fresh process: the app's statics as a new start finds them; the phone plays its sounds. */
    @Before
    public void freshStart() {
        // Statics survive between tests in the same JVM, so each is put back to the value a
        // freshly started app would have.
        MainActivity.pageIndex = 0;
        LeaderboardFragment.pageIndex = 2;
        BaseApp.shownAdHoc = false;
        BaseApp.isFootball = false;
        Phone.playsSounds();
    }

    /** Main as Splash opens it for the signed-in user; taught: the tutorial was done on this phone. */
    static ActivityController<MainActivity> start(boolean taught) {
        Context app = RuntimeEnvironment.getApplication();
        if (taught) {
            // Marks the three tutorial steps as done so that no overlay covers the pages; when
            // taught is false they keep whatever earlier state the preferences hold.
            for (String key : new String[]{"prefTeach0", "prefTeach1", "prefTeach3"}) StoreUtil.setBool(app, key, true);
        }
        return Phone.open(new Intent(app, MainActivity.class));
    }

    static MainActivity open(boolean taught) {
        return start(taught).get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // Returns the first fragment of the type that the manager holds, failing the test if there
        // is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static Event listed(HomeFragment home, int eventId) {
        // Rows without an event are skipped; the result is null until the list holds that event
        // id.
        for (MyEvent row : home.mListData) {
            if (row.event != null && row.event.getEventId() == eventId) return row.event;
        }
        return null;
    }

    @Test
    public void bottomButtonsSwitchTheFivePagesAndBackTwiceExits() {
        Phone.signIn("Bea");
        MainActivity main = open(true);
        // The three arrays line up by index: tapping buttons[i] must show page pages[i] and make
        // fragment shown[i] visible, ending back on Home at page 0.
        int[] buttons = {R.id.homeButton4, R.id.homeButton1, R.id.homeButton2, R.id.homeButton3, R.id.homeButton0};
        int[] pages = {1, 2, 3, 4, 0};
        Class<?>[] shown = {Cq9Fragment.class, WalletFragment.class, LeaderboardFragment.class, SettingFragment.class, HomeFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            ImageView button = main.findViewById(buttons[i]);
            button.performClick();
            Phone.idle();
            assertEquals(pages[i], main.mViewPager.getCurrentItem());
            assertTrue(page(main, (Class<Fragment>) shown[i]).getUserVisibleHint());
            // The tapped button's icon must switch to the checked icon for its page, compared by
            // drawable resource id.
            assertEquals(MainActivity.mCheckedIcons[pages[i]], shadowOf(button.getDrawable()).getCreatedFromResId());
        }

        // The first Back only warns with a toast; the second, right after, finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newUserIsTaughtByOverlaysEndingOnTheTutorialEvent() {
        Phone.signIn("Cal");
        MainActivity main = open(false);
        final HomeFragment home = page(main, HomeFragment.class);
        // An untaught user gets the tutorial event, id -1, added to Home's list, and it must come
        // first.
        Phone.await("Home to list the tutorial event", () -> listed(home, -1) != null);
        assertEquals(-1, home.mListData.get(0).event.getEventId());

        // The overlays advance one tap at a time; after the third, the last overlay appears while
        // the pager stays on Home.
        main.page1.performClick();
        main.page2.performClick();
        main.page3.performClick();
        assertEquals(View.GONE, main.page3.getVisibility());
        assertEquals(View.VISIBLE, main.page5.getVisibility());
        assertEquals(0, main.mViewPager.getCurrentItem());
        main.page5.performClick();
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(-1, event.getIntExtra("eventId", 0));
        // Pausing and resuming the tutorial event screen must still leave its play button visible.
        EventActivity tutorial = Phone.<EventActivity>open(event).pause().resume().get(); // back from another app
        assertEquals(View.VISIBLE, tutorial.playButton.getVisibility());
    }

    @Test
    public void launchShowsTheAdhocPopupPartnerBannerAndWeeklyTop3() {
        // Two other users plus the signed-in one give the weekly board at least three entries for
        // the top-3 dialog.
        Phone.newUser("Dee");
        Phone.newUser("Eve");
        Phone.signIn("Fay");
        ActivityController<MainActivity> screen = start(true);
        MainActivity main = screen.get();
        // The ad-hoc popup and the partner banner both link to the local server's address.
        String link = LocalServer.get().url();

        View adhoc = main.findViewById(R.id.adhocLayout);
        assertEquals(View.VISIBLE, adhoc.getVisibility());
        main.findViewById(R.id.adhocImageView).performClick();
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
        // Closing the popup hides it and also opens the refer screen.
        main.findViewById(R.id.adhocFinishView).performClick();
        assertEquals(View.GONE, adhoc.getVisibility());
        assertEquals(ReferActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back from Refer, Main reloads the user and the boards. Three users on the weekly board:
        // the leaderboard button shows this week's top 3 and gift.
        screen.pause().resume();
        // The weekly list is static in WeeklyFragment, so it is read there once the reload has
        // filled it.
        Phone.await("the weekly board", () -> WeeklyFragment.mListData.size() >= 3);
        main.findViewById(R.id.homeButton2).performClick();
        Dialog top3 = ShadowDialog.getLatestDialog();
        long day = System.currentTimeMillis() / 86400000L;
        // Day 0 of the epoch is a Thursday, so day minus (day + 3) mod 7 is the latest Monday;
        // adding 7 gives next Monday at 00:00 UTC. For day 4 (a Monday): 4 - 0 + 7 = 11, the
        // following Monday.
        String cutoff = new SimpleDateFormat("HH:mm d MMM").format(new Date((day - (day + 3) % 7 + 7) * 86400000L));
        assertEquals("Cut-off time: " + cutoff, ((TextView) top3.findViewById(R.id.cutoffView)).getText().toString());
        assertEquals("Win a Bull Bear cap!", ((TextView) top3.findViewById(R.id.giftView)).getText().toString());
        // The first name in the dialog must be the board's first entry.
        assertEquals(WeeklyFragment.mListData.get(0).getUserName(), ((TextView) top3.findViewById(R.id.firstName)).getText().toString());
        top3.findViewById(R.id.closeButton).performClick();
        assertFalse(top3.isShowing());

        // The partner banner slides in 45 s after the visit, on the Global or Friends tab.
        page(main, LeaderboardFragment.class).btnGroupLayout.getChildAt(0).performClick();
        // At 44 s the banner is still below its resting place, at 46 s it has arrived; the two
        // checks bracket the 45 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(main.advLayout.getTranslationY() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, main.advLayout.getTranslationY(), 0);
        main.advImageView.performClick();
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void onWednesdayHomeOffersTheRegularEventOnce() {
        Phone.signIn("Gus");
        MainActivity main = open(true);
        final HomeFragment home = page(main, HomeFragment.class);
        Phone.await("Home's events", () -> !home.mListData.isEmpty());
        Event regular = null;
        for (MyEvent row : home.mListData) {
            if (row.event != null && row.event.getRegular() == 1) regular = row.event;
        }
        // The regular event in Home's list must come from host 129.
        assertEquals(129, regular.getEventHostId());

        // The check for the weekday uses GMT+8 rather than the phone's own zone.
        Calendar gmt8 = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        if (gmt8.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            // Not Wednesday in GMT+8: no prompt. The test stands in for the day alone, with the
            // call Home makes on a Wednesday.
            assertNull(ShadowDialog.getLatestDialog());
            main.onRegularGame(regular.getEventId(), false);
        }
        // On either path a prompt is now showing: Home's own on a Wednesday, or the one the direct
        // call raised.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.regular_event_hint),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(regular.getEventId(), shadowOf(main).getNextStartedActivity().getIntExtra("eventId", 0));
        // Accepting the prompt opens the regular event and clears the stored flag.
        assertFalse(StoreUtil.getBool(main, "prefRegular"));
    }
}
