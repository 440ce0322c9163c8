/*
 * Robolectric tests cover the stock event form. They create a private event with invitees, start
 * and end times and a cropped photo, then edit it. They also check that bad input is refused field
 * by field and that the fund dialog adds to the pool. The helpers pickTime, daysAhead, awaitToast
 * and hosted are package-visible and are used by the other page tests as well. Each test reads the
 * result back from the server through Phone.post, so what was stored is checked, not only what the
 * form shows.
 */
package com.dravatro.bullbear.page;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.model.User;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a stock event, editing it and adding to its pool. */
@RunWith(com.dravatro.bullbear.AppRunner.class)
public class CreateStockActivityTest {

    /** Picks a local date and time with the screen's date and time pickers. */
    static void pickTime(View button, Calendar at) {
        // The button opens the date dialog, and confirming it opens the time dialog, so the two
        // are answered in that order.
        button.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month passes through
        // unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the date click open the time dialog before it is fetched as the latest dialog.
        Phone.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    /**
     * Gives a local time a number of days from now at hour:30:00; for example, daysAhead(1, 9) is
     * tomorrow at 09:30.
     */
    static Calendar daysAhead(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    static void awaitToast(final int text) {
        // The expected text goes into the wait's name, so a timeout says which toast never came.
        Phone.await("toast " + RuntimeEnvironment.getApplication().getString(text), new Phone.Condition() {
            @Override
            public boolean holds() {
                return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The newest event the user hosts, as the server lists it for them. */
    static JSONObject hosted(User user) throws Exception {
        // Row 0 of the host history is taken as the newest event; an empty history makes
        // getJSONObject(0) throw.
        JSONArray rows = new JSONArray(Phone.post("play/getHostHistory", Phone.session(user)).data);
        int id = rows.getJSONObject(0).getInt("eventId");
        // The full details are then fetched by id as the same user.
        return new JSONObject(Phone.post("event/getEventInfo", Phone.session(user, "eventId", id)).data);
    }

    @Test
    public void createsAPrivateEventWithPhotoTimesAndInviteesThatAnEditKeeps() throws Exception {
        // The invitee is made before the host signs in, so the form runs as the host.
        User invitee = Phone.newUser("Friend");
        User host = Phone.signIn("Host");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateStockActivity c = Phone.<CreateStockActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                CreateStockActivity.class)).get();

        c.nameView.setText("Bull Run");
        c.hashtagView.setText("bullrun");
        c.descView.setText("Up or down by Friday");
        c.poolView.setText("5000");
        c.oddView.setText("2");
        // The form shows the hashtag with #, the pool with $ and the odd as 1:2, while the stored
        // values checked later are plain.
        assertEquals("#bullrun $5000 1:2", c.hashtagView.getText() + " " + c.poolView.getText() + " " + c.oddView.getText());

        c.typeView.performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the type list is the private type, which makes the invite button visible.
        types.getListView().setItemChecked(2, true);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(c.getString(R.string.ev_private), c.typeView.getText().toString());
        assertEquals(View.VISIBLE, c.inviteButton.getVisibility());
        c.inviteButton.performClick();
        Intent add = shadowOf(c).getNextStartedActivity();
        assertEquals(AddFriendActivity.class.getName(), add.getComponent().getClassName());
        // The friend picker's answer is an int array of user ids in the players extra.
        shadowOf(c).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("players", new int[]{invitee.getUserId()}));

        Calendar start = daysAhead(1, 9), end = daysAhead(3, 17);
        pickTime(c.startTimeView, start);
        pickTime(c.endTimeView, end);

        // The photo: the gallery gives a picture, uCrop writes the cropped one, the screen uploads it.
        ((View) c.imageView.getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(c).getNextStartedActivity();
        File picture = File.createTempFile("picked", ".jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Returning the picked picture starts uCrop instead of uploading it directly.
        Intent crop = shadowOf(c).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Copying the picked bytes to uCrop's output path does the crop's work, so the byte check
        // below proves the uploaded image is this exact file.
        Files.copy(picture.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(c).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        awaitToast(R.string.image_uploaded);

        c.findViewById(R.id.saveView).performClick();
        Phone.await("the alert", new Phone.Condition() {
            @Override
            public boolean holds() {
                // isShowing is also required because an earlier dialog, such as the type or photo
                // source list, may still be the latest.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.event_created), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(c.isFinishing());

        JSONObject ev = hosted(host);
        // eventType 2 is the private type picked above; pool and odd read back as doubles.
        assertEquals("Bull Run|bullrun|5000.0|2.0|2", ev.getString("eventName") + "|" + ev.getString("eventHashtag") + "|"
                + ev.getDouble("eventPool") + "|" + ev.getDouble("eventOdd") + "|" + ev.getInt("eventType"));
        assertEquals(EventActivityTest.utc(start.getTimeInMillis()), ev.getString("eventStartTime"));
        assertEquals(EventActivityTest.utc(end.getTimeInMillis()), ev.getString("eventEndTime"));
        // The host's assets read 95000 after the 5000 pool was put into the event.
        assertEquals(95000, Double.parseDouble(Phone.post("user/getUserAssets", Phone.session(host)).data), 0);
        ApiResult seen = Phone.post("event/getEventInfo", Phone.session(invitee, "eventId", ev.getInt("eventId")));
        // A 200 for the invitee shows the private event is open to the invited user.
        assertEquals(200, seen.status);
        // The image is fetched with a plain OkHttpClient, outside the app's own client.
        byte[] image = new OkHttpClient().newCall(new Request.Builder().url(ev.getString("eventImageUrl")).build())
                .execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(picture.toPath()), image);

        // The host edits the description only: the invitee still sees the event.
        final CreateStockActivity edit = Phone.<CreateStockActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                CreateStockActivity.class).putExtra("eventId", ev.getInt("eventId"))).get();
        // The edit starts only after the loaded event has filled the name field.
        Phone.await("the event", () -> edit.nameView.getText().length() > 0);
        edit.descView.setText("Up or down by Monday");
        edit.findViewById(R.id.saveView).performClick();
        awaitToast(R.string.event_updated);
        assertEquals("Up or down by Monday", hosted(host).getString("eventDesc"));
        // The invitee still gets 200 after an edit that changed only the description.
        assertEquals(200, Phone.post("event/getEventInfo", Phone.session(invitee, "eventId", ev.getInt("eventId"))).status);
    }

    @Test
    public void badInputShowsItsErrorAndSendsNothing() throws Exception {
        User host = Phone.signIn("Host");
        CreateStockActivity c = Phone.<CreateStockActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                CreateStockActivity.class)).get();
        View save = c.findViewById(R.id.saveView);
        String required = c.getString(R.string.error_field_required);

        // Each save stops at the first failing check, in order name, description, pool, odd and
        // then times; each step corrects one field and exposes the next.
        save.performClick();
        assertEquals(required, c.nameView.getError());
        c.nameView.setText("Bull Run");
        save.performClick();
        assertEquals(required, c.descView.getError());
        c.descView.setText("Up or down");
        c.poolView.setText(".");
        c.oddView.setText("2");
        save.performClick();
        assertEquals(c.getString(R.string.error_invalid_number), c.poolView.getError());
        // 100001 gets error_pool_too_large rather than an invalid number error.
        c.poolView.setText("100001");
        save.performClick();
        assertEquals(c.getString(R.string.error_pool_too_large), c.poolView.getError());
        c.poolView.setText("5000");
        c.oddView.setText(".");
        save.performClick();
        assertEquals(c.getString(R.string.error_invalid_number), c.oddView.getError());
        // 10.5 parses but gets error_odd_out_of_range.
        c.oddView.setText("10.5");
        save.performClick();
        assertEquals(c.getString(R.string.error_odd_out_of_range), c.oddView.getError());
        c.oddView.setText("2");
        save.performClick();
        assertEquals(c.getString(R.string.error_set_datetime), ShadowToast.getTextOfLatestToast());
        // A start two days ahead and an end one day ahead puts the end before the start.
        pickTime(c.startTimeView, daysAhead(2, 9));
        pickTime(c.endTimeView, daysAhead(1, 9));
        save.performClick();
        assertEquals(c.getString(R.string.error_end_after_start), ShadowToast.getTextOfLatestToast());

        // idle runs any pending work, so a request sent by any of the saves would already have
        // reached the server.
        Phone.idle();
        // An empty host history shows that none of the refused saves created an event.
        assertEquals("[]", Phone.post("play/getHostHistory", Phone.session(host)).data);
    }

    @Test
    public void hostEditsTheEventAndAddsToItsPool() throws Exception {
        User host = Phone.signIn("Host");
        long now = System.currentTimeMillis();
        // The event starts one day from now and ends two days from now.
        int id = EventActivityTest.event(host, "eventStartTime", EventActivityTest.utc(now + 86400000L),
                "eventEndTime", EventActivityTest.utc(now + 2 * 86400000L));
        EventActivity ev = EventActivityTest.open(id);
        // The pencil is visible to the host and leads to the form with the event loaded.
        assertEquals(View.VISIBLE, ev.pencilView.getVisibility());
        ev.pencilView.performClick();
        final CreateStockActivity c = Phone.next(ev);
        Phone.await("the event", new Phone.Condition() {
            @Override
            public boolean holds() {
                return c.nameView.getText().length() > 0;
            }
        });
        View save = c.findViewById(R.id.saveView);

        c.descView.setText("A longer night of cups");
        save.performClick();
        // A save that changes only the description shows info_submitted; the save after a new end
        // time shows event_updated.
        awaitToast(R.string.info_submitted);
        Calendar end = daysAhead(4, 20);
        pickTime(c.endTimeView, end);
        save.performClick();
        awaitToast(R.string.event_updated);
        JSONObject saved = hosted(host);
        assertEquals("A longer night of cups", saved.getString("eventDesc"));
        assertEquals(EventActivityTest.utc(end.getTimeInMillis()), saved.getString("eventEndTime"));

        AlertDialog fund = openFund(c);
        ((EditText) fund.findViewById(R.id.poolValueEdit)).setText("1000");
        fund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.value_added);
        // The form's pool field shows the new total of 6000, with its $ prefix.
        assertEquals("$6000", c.poolView.getText().toString());
        assertFalse(fund.isShowing());
        assertEquals(6000.0, hosted(host).getDouble("eventPool"), 0);
    }

    @Test
    public void fundRefusesABadAmountAndAddsAGoodOneBeforeTheEventLoads() throws Exception {
        User host = Phone.signIn("Host");
        int id = EventActivityTest.event(host);
        Phone.drops("event/getEventInfo"); // the event's load fails
        CreateStockActivity c = Phone.<CreateStockActivity>open(new Intent(RuntimeEnvironment.getApplication(),
                CreateStockActivity.class).putExtra("eventId", id)).get();
        AlertDialog fund = openFund(c);
        EditText amount = (EditText) fund.findViewById(R.id.poolValueEdit);
        // Each amount is paired by index with the error it must produce: empty, not a number,
        // negative, too large.
        String[] amounts = {"", ".", "-5", "100001"};
        int[] errors = {R.string.error_field_required, R.string.error_invalid_number, R.string.error_fund_negative,
                R.string.error_fund_too_large};
        for (int i = 0; i < amounts.length; i++) {
            amount.setText(amounts[i]);
            fund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(c.getString(errors[i]), amount.getError());
            Thread.sleep(2001); // the button takes one tap in 2 s
        }
        // After all four refusals, the dialog is still open and the stored pool is still 5000.
        assertTrue(fund.isShowing());
        assertEquals(5000.0, hosted(host).getDouble("eventPool"), 0);
        amount.setText("1000");
        fund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.value_added);
        assertFalse(fund.isShowing());
        assertEquals(6000.0, hosted(host).getDouble("eventPool"), 0);
    }

    private static AlertDialog openFund(CreateStockActivity c) {
        // The fund button must be visible before it is tapped; the dialog it opens is returned as
        // the latest dialog.
        assertEquals(View.VISIBLE, c.fundButton.getVisibility());
        c.fundButton.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
