/*
 * Robolectric tests cover the soccer event form. One test fills the form, picks a match through
 * SelectMatchActivity and checks the event the server stored. The other opens the form on an
 * existing event whose load is dropped and adds to its pool from the fund dialog. Both read server
 * state back through CreateStockActivityTest.hosted and wait with its awaitToast.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a soccer event on a match picked from the match list. */
@RunWith(com.dravatro.bullbear.AppRunner.class)
public class CreateSoccerActivityTest {

    @Test
    public void createsAPublicEventOnTheChosenMatch() throws Exception {
        User host = Phone.signIn("Host");
        CreateSoccerActivity c = Phone.<CreateSoccerActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                CreateSoccerActivity.class)).get();
        c.nameView.setText("Derby Day");
        c.hashtagView.setText("derby");
        c.descView.setText("Who scores next?");
        c.poolView.setText("3000");
        c.oddView.setText("1.5");
        View save = c.findViewById(R.id.saveView);
        save.performClick();
        // With every field filled but no match chosen, saving stops at this toast.
        assertEquals(c.getString(R.string.pls_select_match), ShadowToast.getTextOfLatestToast());

        c.matchView.performClick();
        Intent select = shadowOf(c).getNextStartedActivity();
        // The started intent is opened as a real activity, so its own result can be handed back to
        // the form below.
        final SelectMatchActivity s = Phone.<SelectMatchActivity>open(select).get();
        final ListView list = (ListView) s.findViewById(R.id.listView);
        Phone.await("the matches", new Phone.Condition() {
            @Override
            public boolean holds() {
                // Three matches are expected; the test then uses the last one, at index 2.
                return list.getAdapter().getCount() == 3;
            }
        });
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("GVA NGT", ((TextView) row.findViewById(R.id.homeNameView)).getText() + " "
                + ((TextView) row.findViewById(R.id.awayNameView)).getText());
        // Choosing a row finishes the selection screen with that match as its result.
        list.performItemClick(row, 2, 2);
        assertTrue(s.isFinishing());
        // The selection screen's own result code and intent are passed back, as the system would
        // do on return.
        shadowOf(c).receiveResult(select, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The match label is built from the full team names, while the list rows show the short
        // ones.
        assertEquals("Green Valley VS Northgate", c.matchView.getText().toString());

        // A lone dot is not a number, so the pool gets error_invalid_number and the save goes no
        // further.
        c.poolView.setText(".");
        save.performClick();
        assertEquals(c.getString(R.string.error_invalid_number), c.poolView.getError());
        c.poolView.setText("3000");
        save.performClick();
        Phone.await("the alert", new Phone.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.new_event_submitted), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the queued work from the positive click before the finishing check.
        Phone.idle();
        assertTrue(c.isFinishing());

        JSONObject ev = CreateStockActivityTest.hosted(host);
        // matchId 9002 comes from the chosen row, category 1 marks a soccer event, and pool and
        // odd read back as doubles, so 3000 becomes 3000.0.
        assertEquals("Derby Day|1|9002|3000.0|1.5", ev.getString("eventName") + "|" + ev.getInt("eventCategory") + "|"
                + ev.getInt("matchId") + "|" + ev.getDouble("eventPool") + "|" + ev.getDouble("eventOdd"));
    }

    @Test
    public void fundRefusesANonNumberAndAddsANumberBeforeTheEventLoads() throws Exception {
        User host = Phone.signIn("Host");
        // The event is made as a soccer event on match 9001 so that the soccer form can open it.
        int id = EventActivityTest.event(host, "eventCategory", "1", "matchId", "9001");
        Phone.drops("event/getEventInfo"); // the event's load fails
        CreateSoccerActivity c = Phone.<CreateSoccerActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                CreateSoccerActivity.class).putExtra("eventId", id)).get();
        // The fund button still opens its dialog even though the event's details never loaded.
        c.fundButton.performClick();
        AlertDialog fund = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText amount = (EditText) fund.findViewById(R.id.poolValueEdit);
        amount.setText(".");
        fund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The invalid amount is refused inside the dialog, which stays open.
        assertEquals(c.getString(R.string.error_invalid_number), amount.getError());
        Thread.sleep(2001); // the button takes one tap in 2 s
        amount.setText("1000");
        fund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CreateStockActivityTest.awaitToast(R.string.value_added);
        assertFalse(fund.isShowing());
        // The stored pool reads 6000 after the 1000 was added, without the form having loaded the
        // event.
        assertEquals(6000.0, CreateStockActivityTest.hosted(host).getDouble("eventPool"), 0);
    }
}
