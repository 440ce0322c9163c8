/*
 * Exercises the referral page: two fake apps are registered as plain-text share targets, a user is
 * signed in, and Refer is reached from Profile, where the code shown must equal the user's refer
 * code. The share helper taps the share row and returns the list of the newest AlertDialog, so
 * each pick starts from a freshly opened chooser. Item 0 must produce an ACTION_SEND intent aimed
 * at the first package that carries the code. Item 1 must go through Facebook's share dialog,
 * whose canceled reply brings the cancel toast. A second test parses a launch reply with an empty
 * code and expects no dialog and no started activity.
 */
package com.dravatro.bullbear.page;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Refer, opened from Profile: the user's code and the phone's share targets, Facebook through its
 * share dialog.
 */
@RunWith(AppRunner.class)
public class ReferTest {

    @Test
    public void shareTheCodeThroughThePhonesTargets() throws Exception {
        // The order matters: the asserts below expect chooser position 0 to be targets[0] and
        // position 1 to be the Facebook package.
        String[] targets = {"com.example.mail", "com.facebook.katana"};
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String target : targets) {
            // Each target gets an activity named after its package plus an ACTION_SEND filter with
            // the DEFAULT category and text/plain type; without the filter the package manager
            // would not list it, and the count of 2 below would fail.
            ComponentName share = new ComponentName(target, target + ".Share");
            packages.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            packages.addIntentFilterForActivity(share, filter);
        }
        // Granted at install on a phone, as the manifest asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        User user = Phone.signIn("Ray");
        ProfileActivity profile = ProfileTest.openProfile();
        profile.findViewById(R.id.referView).performClick();
        ReferActivity refer = Phone.next(profile);
        String code = ((TextView) refer.findViewById(R.id.referView)).getText().toString();
        assertEquals(user.getReferCode(), code);

        // The chooser must hold exactly the two registered targets and nothing else.
        ListView choices = share(refer);
        assertEquals(2, choices.getCount());
        choices.performItemClick(null, 0, 0);
        Intent sent = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(targets[0], sent.getPackage());
        // Only part of the text is checked, so wording around the "Referral Code: " line can
        // change without breaking this.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Referral Code: " + code));

        // share() is called again so that position 1 is picked from a newly opened chooser rather
        // than from the first one.
        share(refer).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult dialog = shadowOf(refer).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // The request code is Facebook's Share offset, and the same started intent is reused below
        // when the result is fed back.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), dialog.requestCode);
        // The link sits in the "params" bundle inside the protocol's method-args extra and must
        // end with referCode= followed by the code shown on the page.
        String link = dialog.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link");
        assertTrue(link, link.endsWith("referCode=" + code));
        // A canceled result built by NativeProtocol with an operation-canceled error is the reply
        // a user backing out of the dialog produces.
        shadowOf(refer).receiveResult(dialog.intent, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(
                dialog.intent, null, new FacebookOperationCanceledException()));
        assertEquals(refer.getString(R.string.share_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyCodeSharesNothing() {
        // A launch reply whose user has no code.
        BaseApp.parseLaunch("{\"user\":{\"referCode\":\"\"}}");
        // Built directly after the parse, without going through Profile, so the page starts from a
        // user whose code is the empty string.
        ReferActivity refer = Robolectric.buildActivity(ReferActivity.class).setup().get();
        assertEquals("", ((TextView) refer.findViewById(R.id.referView)).getText().toString());
        ProfileTest.viewWithText(refer, R.string.social_refer_share).performClick();
        // Pending work is run before the null checks, so a dialog or start queued by the click
        // would be caught.
        Phone.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(refer).getNextStartedActivity());
    }

    /**
     * Taps the share row and returns the list of whichever AlertDialog opened last.
     */
    private static ListView share(ReferActivity refer) {
        ProfileTest.viewWithText(refer, R.string.social_refer_share).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }
}
