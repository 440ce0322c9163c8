/*
 * Checks the three boards inside Main's leaderboard page against the local server. Tests build
 * users whose net worth comes from bought coin packs, open Main with openBoards(), which stores
 * Main and its LeaderboardFragment in fields, and reach each board with page() after clicking its
 * tab. The helpers read rows the way the list draws them, compare them with the server's own
 * leaders and search answers, and imitate a finger with drag() for paging and pull() for
 * refreshing. The search box belongs to the leaderboard page, so search() sets the term for
 * whichever board is on show.
 */
package com.dravatro.bullbear.page;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Global, Friends and Weekly boards on Main's leaderboard page: rank order with shared ranks,
 * paging at the end of the list, the top three, the user's own row and the search.
 */
@RunWith(AppRunner.class)
public class LeaderboardFragmentTest {

    /**
     * Set by openBoards() and read by page() and search(), so each test calls openBoards() before
     * them.
     */
    private MainActivity main;
    private LeaderboardFragment board;

    @Before
    public void media() {
        Phone.playsSounds();
    }

    @Test
    public void boardsListLeadersInRankOrderSharingTiesAndPageAtTheEnd() throws Exception {
        User me = Phone.signIn("Me");
        // More than 100 users, so the Global board has a second page.
        for (int i = leaders(me, "getGlobalLeaders", 0).length() + leaders(me, "getGlobalLeaders", 1).length(); i < 101; i++)
            Phone.post("user/signupWithFacebook", "fbId", "fb" + System.nanoTime(), "fbToken", "t",
                    "userName", "Filler" + System.nanoTime(), "email", "", "photoUrl", "", "password", "",
                    "referCode", "", "countryId", "0", "countryCode", "");
        // From packs alone: Ann 2,160,000, Ben 1,620,000, Cat 1,350,000, Dan and the user
        // 1,080,000 each.
        User ann = rich("Ann", 4, 0), ben = rich("Ben", 3, 0), cat = rich("Cat", 2, 1), dan = rich("Dan", 2, 0);
        buy(me, 2, 0);
        User fay = rich("Fay", 2, 0);
        // Fay ends up below Dan and the user, in the 6th place checked below.
        Phone.post("trade/payMul2", Phone.session(fay));
        befriend(me, ann);
        befriend(me, dan);

        openBoards();
        GlobalFragment global = page(GlobalFragment.class, 0);
        // The first page holds 100 leaders.
        Phone.await("the Global board", () -> global.mListData.size() == 100);
        assertEquals(Arrays.asList(ann.getUserName(), ben.getUserName(), cat.getUserName()), podium(global.header));
        // Dan and the user have equal net worth: they share rank 4 and the next leader is 6th.
        assertEquals(Arrays.asList("4. " + me.getUserName(), "4. " + dan.getUserName(), "6. " + fay.getUserName()),
                rows(global.mListView, 0, 3));
        assertEquals("4. " + me.getUserName(), text(global.meNameView));
        assertEquals("$1,180,000", text(global.meScoreView));

        // Scrolled to the end, the board fetches the next page and ranks it with the first.
        global.mListView.setSelection(global.mListView.getCount() - 1);
        Phone.idle();
        drag(global.mListView);
        Phone.await("the second page", () -> global.mListData.size() > 100);
        JSONObject next = leaders(me, "getGlobalLeaders", 1).getJSONObject(0);
        // Three leaders sit on the podium, so row 97 below it is the 101st leader, the first of
        // page 1.
        assertEquals(next.getInt("rank") + ". " + next.getString("userName"), rows(global.mListView, 97, 98).get(0));

        // Tapping a leader: oneself opens Profile, anyone else their info without friend actions.
        global.mListView.performItemClick(null, 1, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        global.header.findViewById(R.id.firstPhoto).performClick();
        InfoActivity info = Phone.next(main);
        Phone.await("Ann's info", () -> ann.getUserName().equals(text(info.nameView)));
        // Opened from the board, the info screen hides the friend button but keeps the chat
        // button.
        assertEquals(View.GONE, info.friendButton.getVisibility());
        assertTrue(info.findViewById(R.id.chatButton).isShown());

        board.btnGroupLayout.getChildAt(1).performClick();
        FriendFragment friends = page(FriendFragment.class, 1);
        // isLoading must also be false, so a list left from before the switch does not pass.
        Phone.await("the Friends board", () -> !friends.isLoading && friends.mListData.size() == 2);
        // The Friends board has two friends, so the third podium slot is empty.
        assertEquals(Arrays.asList(ann.getUserName(), dan.getUserName(), ""), podium(friends.header));
        assertEquals("2. " + me.getUserName(), text(friends.meNameView));

        // The Weekly board ranks by this week's profit, as the server does.
        board.btnGroupLayout.getChildAt(2).performClick();
        WeeklyFragment weekly = page(WeeklyFragment.class, 2);
        // WeeklyFragment keeps its list in a static field.
        Phone.await("the Weekly board", () -> !weekly.isLoading && WeeklyFragment.mListData.size() == 100);
        JSONArray week = leaders(me, "getWeeklyLeaders", 0);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            JSONObject row = week.getJSONObject(i);
            // The first three go to the podium without a rank; the next three carry "rank. ".
            expected.add((i < 3 ? "" : row.getInt("rank") + ". ") + row.getString("userName"));
        }
        List<String> shown = new ArrayList<>(podium(weekly.header));
        shown.addAll(rows(weekly.mListView, 0, 3));
        assertEquals(expected, shown);
    }

    @Test
    public void searchListsMatchesWithTheServersRankAndClearingRestoresTheBoard() throws Exception {
        User me = Phone.signIn("Seeker");
        User zed = Phone.newUser("Zebulon");
        befriend(me, zed);
        openBoards();
        GlobalFragment global = page(GlobalFragment.class, 0);
        Phone.await("the Global board", () -> global.mListData.size() > 0);

        search(zed.getUserName());
        Phone.answered();
        assertEquals(Arrays.asList(found(me, "searchGlobalLeaders", zed)), rows(global.mListView, 0, 1));
        // Search results are listed without the top-three header, so row 0 is the match.
        assertEquals(0, global.mListView.getHeaderViewsCount());
        // Pulled down, the list shows the board again, with its top-3 header.
        pull(global.mSwipeLayout);
        Phone.answered();
        assertEquals(1, global.mListView.getHeaderViewsCount());

        search("nobody by this name");
        Phone.answered();
        // A search with no matches leaves a single item in the list.
        assertEquals(1, global.mListView.getCount());

        search("");
        Phone.answered();
        assertEquals(1, global.mListView.getHeaderViewsCount());
        // Clearing the search reloads the first page with its header.
        assertEquals(leaders(me, "getGlobalLeaders", 0).length(), global.mListData.size());
        assertFalse(podium(global.header).get(0).isEmpty());

        board.btnGroupLayout.getChildAt(1).performClick();
        FriendFragment friends = page(FriendFragment.class, 1);
        // The lower-case term still finds Zebulon, who is rank 1 within the search result.
        search(zed.getUserName().toLowerCase());
        Phone.answered();
        assertEquals(Arrays.asList("1. " + zed.getUserName()), rows(friends.mListView, 0, 1));

        board.btnGroupLayout.getChildAt(2).performClick();
        WeeklyFragment weekly = page(WeeklyFragment.class, 2);
        search(zed.getUserName());
        Phone.answered();
        assertEquals(Arrays.asList(found(me, "searchWeeklyLeaders", zed)), rows(weekly.mListView, 0, 1));
        pull(weekly.mSwipeLayout);
        Phone.answered();
        assertEquals(1, weekly.mListView.getHeaderViewsCount());
    }

    /** Main opened on a phone: its pages are laid out before the server's first answers arrive. */
    private void openBoards() {
        // Each lifecycle step runs in order so the pages exist before the server answers.
        main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible().resume().get();
        // This button shows the leaderboard page; its fragment is then found among Main's
        // fragments.
        main.findViewById(R.id.homeButton2).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LeaderboardFragment) board = (LeaderboardFragment) f;
        // Tab 0 is the Global board.
        board.btnGroupLayout.getChildAt(0).performClick();
    }

    private <T extends Fragment> T page(Class<T> type, int tab) {
        // pageIndex is static and follows the clicked tab; it must match before the child fragment
        // is taken.
        assertEquals(tab, LeaderboardFragment.pageIndex);
        for (Fragment f : board.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void search(String term) {
        board.searchEdit.setText(term);
    }

    /** A finger pulls the list down from its top: the layout calls its refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly with no touch events; a layout without a listener gives a
        // NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A finger drags the list up a little and lets go. */
    private static void drag(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Starts at the middle, 80% down; with a height of 1000 the finger moves from 800 to 650
        // in ten 15-pixel steps, 50 ms apart, and lifts at 600 ms.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 15, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 150, 0));
        Phone.idle();
    }

    /** Rows from..to (below the top three) as the list draws them: "rank. name". */
    private static List<String> rows(ListView list, int from, int to) {
        List<String> rows = new ArrayList<>();
        // Indexes are shifted by the header count, so rows 0 to 2 under one header are adapter
        // items 1 to 3.
        for (int i = from + list.getHeaderViewsCount(); i < to + list.getHeaderViewsCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.nameView)));
        return rows;
    }

    private static List<String> podium(View header) {
        return Arrays.asList(text(header.findViewById(R.id.firstName)), text(header.findViewById(R.id.secondName)),
                text(header.findViewById(R.id.thirdName)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static JSONArray leaders(User user, String path, int page) throws Exception {
        // Asks for one page of 100 leaders; pages count from 0.
        return new JSONArray(Phone.post("user/" + path, Phone.session(user, "page", page, "pageSize", 100)).data);
    }

    private static String found(User user, String path, User match) throws Exception {
        // Only the first match is read; its rank is the server's.
        JSONObject row = new JSONArray(Phone.post("user/" + path, Phone.session(user, "search", match.getUserName())).data)
                .getJSONObject(0);
        return row.getInt("rank") + ". " + match.getUserName();
    }

    /** Coin packs bought in the past: 540k each, and 270k each. */
    private static void buy(User user, int big, int mid) {
        // The first big purchases are 540k packs and the rest 270k; big 2, mid 1 buys 540k, 540k,
        // 270k.
        for (int i = 0; i < big + mid; i++)
            Phone.post("trade/pay", Phone.session(user, "purchaseData",
                    "{\"productId\":\"" + (i < big ? "worth_540k" : "worth_270k") + "\"}", "dataSignature", "s"));
    }

    private static User rich(String name, int big, int mid) {
        User user = Phone.newUser(name);
        buy(user, big, mid);
        return user;
    }

    private static void befriend(User a, User b) {
        // Each user adds the other, one call from each side.
        Phone.post("friend/add", Phone.session(a, "targetId", b.getUserId()));
        Phone.post("friend/add", Phone.session(b, "targetId", a.getUserId()));
    }
}
