/*
 * Checks the notifications screen against the local server: the notice and reward tabs, the detail
 * dialog's arrow, swipe-to-delete, reuse of a list row, and redeeming an offer. The tests first
 * create server-side state, such as a friend request, a finished private event and an offer from
 * the company refer code, then open the screen and wait for the list to hold the expected number
 * of rows. The helpers open the screen as Home does, follow a detail's arrow and read list items
 * and texts, so the tests read like the user's steps.
 */
package com.dravatro.bullbear.page;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.Notification;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.support.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications: the notice and reward tabs, the detail's arrow, swipe to delete, and the
 * company offer that Redeem redeems once.
 */
@RunWith(AppRunner.class)
public class NotifyActivityTest {

    @Test
    public void tabsListTheirTypesAndTheDetailArrowLeadsToTheSenderOrTheEvent() {
        // Signing up with the company refer code yields the offer that appears in the rewards tab.
        User me = signUpWithCompanyCode();
        User pal = Phone.newUser("Pal");
        // Pal adding the user as a friend creates the one notice on the first tab.
        assertEquals(200, Phone.post("friend/add", Phone.session(pal, "targetId", me.getUserId())).status);
        // A private event the user was invited to, which has finished: the user tops its board.
        User host = Phone.newUser("Host");
        // A private event that started two hours ago and ended one hour ago, with the user as its
        // only invited player, so its finished board yields a reward notice.
        ApiResult created = Phone.post("event/createApprovingEvent", Phone.session(host, "eventHostId", host.getUserId(),
                "eventName", "Past Cup", "eventHashtag", "past", "eventPool", 1000, "eventOdd", 1, "eventDesc", "",
                "eventImageUrl", "", "errorImageIdx", 0, "eventStartTime", utc(-7200000), "eventEndTime", utc(-3600000),
                "eventType", 2, "players", "[" + me.getUserId() + "]", "eventCategory", 0));
        // The event id from the server's reply is what the reward's arrow must open.
        int eventId = Params.gson.fromJson(created.data, Event.class).getEventId();

        final NotifyActivity notify = openNotify().get();
        final ListView list = notify.findViewById(R.id.notifyListView);
        // The notice tab is the one shown first, and Pal's notice must be its only row.
        Phone.await("the notices", () -> list.getChildCount() == 1);
        assertEquals(1, item(list, 0).getType());
        assertEquals(pal.getUserName(), text(list.getChildAt(0), R.id.nameView));
        Intent sender = arrow(notify, list, 0);
        assertEquals(InfoActivity.class.getName(), sender.getComponent().getClassName());
        assertEquals(pal.getUserId(), sender.getIntExtra("userId", 0));

        notify.findViewById(R.id.rewardButton).performClick();
        Phone.await("the rewards", () -> list.getChildCount() == 2);
        // The rewards come back as two rows, the event's first and the offer second.
        assertEquals(3, item(list, 0).getType());
        assertEquals(13, item(list, 1).getType());
        Intent event = arrow(notify, list, 0);
        assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(eventId, event.getIntExtra("eventId", 0));

        // Swiping the row reveals Delete; a tap deletes it on the server and the list reloads.
        View row = list.getChildAt(0);
        // The swipe starts 20 px from the row's right edge at mid-height and moves 400 px left in
        // two steps, enough to open the delete panel.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 400, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 400, y, 0));
        Phone.idle();
        // The delete button is the first child of the row's second child, the panel the swipe
        // reveals.
        View delete = ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        assertEquals(notify.getString(R.string.delete), ((TextView) delete).getText().toString());
        delete.performClick();
        // After the delete and the reload, only the offer row remains.
        Phone.await("the deleted row to go", () -> list.getChildCount() == 1 && item(list, 0).getType() == 13);

        // The row rebound to a short notice before a long one's cut has run shows the short one.
        View offer = list.getChildAt(0);
        // 200 repeats of an 11-character sentence give a 2,200-character message, long enough to
        // need the cut and the More link.
        notify.mListData.set(0, notice(new String(new char[200]).replace("\0", "Long news. ")));
        // Passing the same row view as convertView rebinds it, as the list does while scrolling.
        list.getAdapter().getView(0, offer, list);
        notify.mListData.set(0, notice("Short news"));
        list.getAdapter().getView(0, offer, list);
        // Running the posted work lets any cut still queued for the long message run before the
        // checks.
        Phone.idle();
        // The row must show the later short message, not a leftover from the long one.
        assertEquals("Short news", text(offer, R.id.messageView));
        assertEquals(View.GONE, offer.findViewById(R.id.moreView).getVisibility());
    }

    @Test
    public void anOfferOpensRedeemWhichRedeemsItOnceAndThenShowsItRedeemed() {
        signUpWithCompanyCode();
        ActivityController<NotifyActivity> controller = openNotify();
        final NotifyActivity notify = controller.get();
        final ListView list = notify.findViewById(R.id.notifyListView);
        notify.findViewById(R.id.rewardButton).performClick();
        // The only reward row for this user is the offer.
        Phone.await("the offer", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        RedeemActivity redeem = Phone.next(notify);
        assertEquals("Partner Coffee", text(redeem.getWindow().getDecorView(), R.id.companyView));
        final TextView button = redeem.findViewById(R.id.redeemButton);
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button is disabled once the server has accepted the redeem.
        Phone.await("the redeem", () -> !button.isEnabled());
        assertEquals(redeem.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(redeem.getString(R.string.redeem_already), button.getText().toString());
        // Finishing the redeem screen lets the list screen be resumed next.
        redeem.finish();

        // Back on the list, the offer opens as already redeemed.
        controller.pause().resume();
        Phone.await("the redeemed offer", () -> list.getChildCount() == 1 && item(list, 0).getConsumed() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        RedeemActivity again = Phone.next(notify);
        TextView done = again.findViewById(R.id.redeemButton);
        // Opening a consumed offer shows the button disabled with the redeemed text straight away.
        assertFalse(done.isEnabled());
        assertEquals(redeem.getString(R.string.redeem_already), done.getText().toString());
    }

    /** A new user signed up with the company refer code, signed in. */
    private static User signUpWithCompanyCode() {
        // The sign-up order is required: the verification code is mailed only after
        // sendEmailVerify, and verifyEmail must succeed before signupWithEmail accepts the
        // address.
        String email = Phone.email("Offer");
        Phone.post("user/sendEmailVerify", "email", email);
        Phone.post("user/verifyEmail", "email", email, "emailVerifyCode", LocalServer.get().mailbox(email));
        ApiResult result = Phone.post("user/signupWithEmail", "userName", "Offer" + System.nanoTime(), "email", email,
                "photoUrl", "", "password", Phone.PASSWORD, "referCode", "PARTNER1", "countryId", "0", "countryCode", "");
        // On failure the server's reply is shown as the assertion message.
        assertEquals(result.data, 200, result.status);
        User user = Params.gson.fromJson(result.data, User.class);
        // Sets the user as the app's signed-in user, which is what the screens read.
        BaseApp.setUser(user);
        return user;
    }

    /** Opened as Home's bell opens it. */
    private static ActivityController<NotifyActivity> openNotify() {
        return Phone.open(new Intent(RuntimeEnvironment.getApplication(), NotifyActivity.class));
    }

    /** Taps a row, then the detail's arrow; returns what the arrow opened. */
    private static Intent arrow(NotifyActivity notify, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        // Clicking a row opens its detail dialog, whose message must match the row's item.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals(item(list, position).getMessage(), text(detail.getWindow().getDecorView(), R.id.messageView));
        detail.findViewById(R.id.nextView).performClick();
        // The dialog is dismissed so that the next tap opens a fresh one as the latest dialog.
        detail.dismiss();
        return shadowOf(notify).getNextStartedActivity();
    }

    /** An offer notice with this message. */
    private static Notification notice(String message) {
        // Gson parses this lenient JSON with single quotes; the message is spliced in as is, so it
        // must hold no single quote.
        return Params.gson.fromJson("{type:13,message:'" + message + "',notifCreateOn:'2020-01-01 00:00:00'}", Notification.class);
    }

    private static Notification item(ListView list, int position) {
        return (Notification) list.getAdapter().getItem(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String utc(long fromNow) {
        // Seconds are always written as 00, so the times fall on whole minutes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + fromNow));
    }
}
