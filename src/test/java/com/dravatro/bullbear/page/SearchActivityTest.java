/*
 * Checks search reached from Home. A host creates two events whose names share a unique term,
 * another user signs in, Home's header is moved on with nextView, and the search button opens
 * Search. Typing the lowercased term must list only the event whose id is kept, and tapping it
 * must start EventActivity with that id. Blank input afterwards must leave the single result in
 * place.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.widget.EditText;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search from Home: the matching events of the sport on show. */
@RunWith(AppRunner.class)
public class SearchActivityTest {

    @Before
    public void freshStart() {
        // Reuses MainActivityTest's reset so each run starts from the same state.
        new MainActivityTest().freshStart();
    }

    @Test
    public void typingListsMatchingEventsOfTheSportAndATapOpensOne() throws Exception {
        User host = Phone.newUser("Jon");
        // The nanoTime suffix keeps the term unique, so events left on the server by earlier runs
        // cannot match.
        String term = "Find" + System.nanoTime();
        HomeFragmentTest.event(host, term + " stock", false);
        final int soccer = HomeFragmentTest.event(host, term + " soccer", true);
        Phone.signIn("Kim");
        MainActivity main = MainActivityTest.open(true);
        HomeFragment home = MainActivityTest.page(main, HomeFragment.class);
        // Moving the header on before searching is what limits the results to the event kept in
        // soccer, not the stock one.
        home.header.findViewById(R.id.nextView).performClick();
        home.searchButton.performClick();
        final SearchActivity search = Phone.next(main);

        EditText edit = search.findViewById(R.id.searchEdit);
        // Lowercased input still has to find names written with a capital letter.
        edit.setText(term.toLowerCase());
        Phone.await("the soccer event found", () -> search.mListData.size() == 1
                && search.mListData.get(0).event.getEventId() == soccer);
        search.mListView.performItemClick(null, 0, 0);
        Intent event = shadowOf(search).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(soccer, event.getIntExtra("eventId", 0));

        // Blank input sends nothing (the server would answer it with no events): the list stays.
        edit.setText("   ");
        // Twenty-five rounds of idling with 20 ms sleeps give about half a second for any reply to
        // arrive; the list must still hold one row afterwards.
        for (int i = 0; i < 25; i++) {
            Phone.idle();
            Thread.sleep(20);
        }
        assertEquals(1, search.mListData.size());
    }
}
