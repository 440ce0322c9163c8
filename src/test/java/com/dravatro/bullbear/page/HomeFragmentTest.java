/*
 * Checks Main's home page against events made on the local server: event() creates a public stock
 * or soccer event for another user, and the helpers read the logo on show, tap an event's row and
 * name the next started screen. The test lists the stock events, switches sport with the header
 * arrows and back, and presses each button in turn. It takes each started activity off the queue
 * as it goes, so every check sees only its own.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Home: the events of either sport, the market's logo, the unread dot and its buttons. */
@RunWith(AppRunner.class)
public class HomeFragmentTest {

    /**
     * Main's own test setup is reused so each test here starts from the same fresh state.
     */
    @Before
    public void freshStart() {
        new MainActivityTest().freshStart();
    }

    /** A public event another user made: stock from an hour ago for a day, or on the first match. */
    static int event(User host, String name, boolean soccer) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The first match the server lists is sent for both kinds, though only the soccer event is
        // category 1.
        String match = new JSONArray(Phone.post("soccer/getMatches", Phone.session(host)).data)
                .getJSONObject(0).getString("matchId");
        // The event started an hour ago and ends 86400000 ms, one day, from now.
        ApiResult made = Phone.post("event/createApprovingEvent", Phone.session(host, "eventName", name,
                "eventPool", 5000, "eventOdd", 1.5, "eventType", 0, "eventCategory", soccer ? 1 : 0, "matchId", match,
                "eventStartTime", utc.format(new Date(now - 3600000)), "eventEndTime", utc.format(new Date(now + 86400000))));
        return new JSONObject(made.data).getInt("eventId");
    }

    /** The logo the page on show has (the pager makes each page with its adapter). */
    static int logo(HomeFragment home) {
        ViewPager pager = home.header.findViewById(R.id.logoPager);
        // instantiateItem builds the current page and destroyItem releases it again, so the pager
        // is left as it was; the drawable's resource id identifies the logo.
        ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().destroyItem(pager, pager.getCurrentItem(), page);
        return shadowOf(page.getDrawable()).getCreatedFromResId();
    }

    static void tap(HomeFragment home, int eventId) {
        int row = -1;
        // Keeps the last row with that event id; with none, row stays -1 and the click lands one
        // position before the first data row.
        for (int i = 0; i < home.mListData.size(); i++) {
            if (home.mListData.get(i).event != null && home.mListData.get(i).event.getEventId() == eventId) row = i;
        }
        // List positions count the header views, so a match at row 2 under one header is position
        // 3.
        home.mListView.performItemClick(null, row + home.mListView.getHeaderViewsCount(), 0);
    }

    static String next(MainActivity main) {
        // Each call takes the next started activity off the queue; with none started it fails with
        // a NullPointerException.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeListsEitherSportsEventsAndItsButtonsOpenTheirScreens() throws Exception {
        User host = Phone.newUser("Hal");
        // The nanoTime suffix keeps the name apart from events made by earlier tests.
        String name = "Home " + System.nanoTime();
        final int stock = event(host, name, false);
        final int soccer = event(host, name, true);
        User me = Phone.signIn("Ivy");
        // The host adds Ivy before Main opens; the wait below needs the unread dot to be visible.
        Phone.post("friend/add", Phone.session(host, "targetId", me.getUserId()));
        MainActivity main = MainActivityTest.open(true);
        final HomeFragment home = MainActivityTest.page(main, HomeFragment.class);
        final View dot = home.mView.findViewById(R.id.dotView);
        Phone.await("the stock events and the unread dot",
                () -> MainActivityTest.listed(home, stock) != null && dot.getVisibility() == View.VISIBLE);
        // Home starts in stock mode, so the soccer event is not listed.
        assertNull(MainActivityTest.listed(home, soccer));
        // The logo comes from Params.logos, keyed by the current market's label.
        assertEquals((int) Params.logos.get(BaseApp.mMarket.getMarketLabel()), logo(home));
        tap(home, stock);
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(stock, event.getIntExtra("eventId", 0));

        home.createButton.performClick();
        assertEquals(CreateStockActivity.class.getName(), next(main));
        home.profileView.performClick();
        assertEquals(ProfileActivity.class.getName(), next(main));
        home.mView.findViewById(R.id.notifyView).performClick();
        assertEquals(NotifyActivity.class.getName(), next(main));
        home.searchButton.performClick();
        assertEquals(SearchActivity.class.getName(), next(main));

        // The arrows switch the sport: its events, its logo and its create screen.
        home.header.findViewById(R.id.nextView).performClick();
        // The soccer list replaces the stock one.
        Phone.await("the soccer events", () -> MainActivityTest.listed(home, soccer) != null);
        assertNull(MainActivityTest.listed(home, stock));
        assertEquals(R.drawable.logo_soccer, logo(home));
        Thread.sleep(2000); // a second tap on a button counts after 2 s
        home.createButton.performClick();
        assertEquals(CreateSoccerActivity.class.getName(), next(main));
        home.header.findViewById(R.id.preView).performClick();
        Phone.await("the stock events again", () -> MainActivityTest.listed(home, stock) != null);

        home.mView.findViewById(R.id.topupView).performClick();
        Phone.idle();
        // The top-up button moves Main's pager to page 2.
        assertEquals(2, main.mViewPager.getCurrentItem());
    }
}
