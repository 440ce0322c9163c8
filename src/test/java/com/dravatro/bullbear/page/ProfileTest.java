/*
 * Robolectric tests of ProfileActivity against the local server, driven through the Phone helpers.
 * Most tests sign in a user, open the profile with openProfile (which blocks until the name is
 * shown), then act on views. Results are checked through toasts, dialog state, or the server's
 * user/getUserDetail reply. The helpers create stock events and rounds, return a country pick from
 * CountryActivity, fill the password dialog, find views by their text, and release the shared
 * Twitter id. After each test, the static page indexes of MainActivity and LeaderboardFragment are
 * set back so the next test starts from the same tabs.
 */
package com.dravatro.bullbear.page;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.support.LocalServer;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.twitter.sdk.android.core.StandInAccount;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in user's profile: details, edits, photo, account links, password, rank links and
 * log out.
 */
@RunWith(AppRunner.class)
public class ProfileTest {


    /**
     * The rank-link test leaves MainActivity on page 3 and changes the leaderboard tab, so both
     * static fields are restored to 0 and 2 after each test.
     */
    @After
    public void resetPages() {
        MainActivity.pageIndex = 0;
        LeaderboardFragment.pageIndex = 2;
    }

    @Test
    public void profileShowsTheUsersDetails() {
        User user = Phone.signIn("Pat");
        // A photo URL on the LocalServer and countryId 3 give the photo and flag views something
        // to load.
        Phone.post("user/updateApprovingUser", Phone.session(user, "userName", user.getUserName(),
                "photoUrl", LocalServer.get().url() + "img/pat.png", "countryId", 3));
        // One call and one put are played so the user's weekly gain and loss come from real
        // finished rounds.
        playCallAndPut(user);
        Phone.playsSounds();
        Activity main = Phone.open(new Intent(app(), MainActivity.class)).get();
        main.findViewById(R.id.profileView).performClick();
        // Phone.next(main) hands back the ProfileActivity started by the profileView click.
        final ProfileActivity profile = Phone.next(main);
        Phone.await("the photo and flag", new Phone.Condition() {
            @Override
            public boolean holds() {
                // Each image view holds a GlideDrawable only once Glide has finished loading it.
                return ((ImageView) profile.findViewById(R.id.photoView)).getDrawable() instanceof GlideDrawable
                        && ((ImageView) profile.findViewById(R.id.flagView)).getDrawable() instanceof GlideDrawable;
            }
        });
        User detail = detail(user);
        assertEquals(user.getUserName(), text(profile, R.id.nameView));
        assertEquals(user.getEmail(), text(profile, R.id.emailView));
        // The rank and total are joined with a slash, for example "4/17".
        assertEquals(detail.getGlobalRank() + "/" + detail.getGlobalTotal(), text(profile, R.id.globalView));
        assertEquals("1/1", text(profile, R.id.friendsView));
        assertEquals(detail.getWeeklyRank() + "/" + detail.getWeeklyTotal(), text(profile, R.id.weeklyView));
        double gain = detail.getWeeklyGain(), loss = detail.getWeeklyLoss();
        assertEquals("Gain\n" + BaseApp.cashFormat(gain), text(profile, R.id.gainView));
        assertEquals("Loss\n" + BaseApp.cashFormat(loss), text(profile, R.id.lossView));
        // The ring shows loss as a share of gain minus loss. For example, with a gain of 30 and a
        // loss of -10, the progress is 100*10/40 = 25. When gain equals loss (both 0, say), the
        // first branch gives 50 and avoids dividing by zero.
        assertEquals(gain == loss ? 50 : (int) (100 * -loss / (gain - loss)),
                ((CircleProgressBar) profile.findViewById(R.id.circleProgressBar)).getProgress());
    }

    @Test
    public void editNameAndCountryAndSave() {
        User user = Phone.signIn("Kim");
        ProfileActivity profile = openProfile();
        // Picks the country at list position 2 and keeps the countryId returned, to compare with
        // the server later.
        int country = pickCountry(profile, 2);
        profile.findViewById(R.id.saveView).performClick();
        awaitToast(R.string.profile_info_updated);
        assertEquals(country, detail(user).getCountryId());

        // A new name awaits review.
        EditText name = profile.findViewById(R.id.usernameEdit);
        // The name field stays disabled until the pencil is clicked.
        assertFalse(name.isEnabled());
        profile.findViewById(R.id.namePencilView).performClick();
        assertTrue(name.isEnabled());
        // Appending the user id keeps the new name distinct for each signed-in user.
        name.setText("Kimberly " + user.getUserId());
        profile.findViewById(R.id.saveView).performClick();
        awaitToast(R.string.info_submitted);
        assertEquals("Kimberly " + user.getUserId(), detail(user).getUserName());

        // The toast record is cleared so the null check below only sees toasts raised after the
        // empty save.
        ShadowToast.reset();
        name.setText("");
        profile.findViewById(R.id.saveView).performClick();
        assertEquals(app().getString(R.string.error_field_required), name.getError().toString());
        // After the field error, no toast appears even once the looper is idle, so the empty name
        // goes no further.
        Phone.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePhotoCropsAndUploadsIt() throws Exception {
        User user = Phone.signIn("Lee");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.photoView).performClick();
        // The click asks for storage permission with request code 111. The test grants the
        // permission, then delivers the result by calling onRequestPermissionsResult itself.
        assertEquals(111, shadowOf(profile).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(app().getCacheDir(), "picked.png");
        // An 8x8 black PNG in the cache directory serves as the image the user picked.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // After the pick, the profile starts UCrop for REQUEST_CROP. No crop screen runs, so the
        // test copies the picked bytes to the crop output URI and returns it.
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] bytes = Files.readAllBytes(picked.toPath());
        Files.write(new File(cropped.getPath()).toPath(), bytes);
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        awaitToast(R.string.image_uploaded);

        profile.findViewById(R.id.saveView).performClick();
        awaitToast(R.string.profile_info_updated);
        // The file served at the saved photoUrl must match the uploaded bytes exactly.
        assertArrayEquals(bytes, new OkHttpClient().newCall(new Request.Builder().url(detail(user).getPhotoUrl()).build())
                .execute().body().bytes());
    }

    @Test
    public void linkTwitterThenRefuseASecondLink() {
        // The Twitter id is released both before and after the test, so this user can link it and
        // no later test finds it taken.
        releaseStandInTwitter();
        User user = Phone.signIn("Tao");
        openProfile().findViewById(R.id.linkTwView).performClick();
        awaitToast(R.string.twitter_linked);
        // The server stores the twId as the decimal string of StandInAccount.USER_ID.
        assertEquals(String.valueOf(StandInAccount.USER_ID), detail(user).getTwId());

        // A second link attempt with the same account is refused with error_twitter_linked.
        openProfile().findViewById(R.id.linkTwView).performClick();
        awaitToast(R.string.error_twitter_linked);
        releaseStandInTwitter();
    }

    @Test
    public void linkFacebookHandsOverToTheSdk() throws Exception {
        Phone.signIn("Flo");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.linkFbView).performClick();
        // Linking Facebook starts FacebookActivity for a result, using the SDK's login request
        // code.
        IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The parceled login request has no accessible permission getter, so getPermissions is
        // read through reflection.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")), permissions.invoke(request));
    }

    @Test
    public void changePassword() {
        User user = Phone.signIn("Max");
        // Phone.PASSWORD is passed as the old password, and the new password is entered twice.
        AlertDialog dialog = typePasswords(openProfile(), Phone.PASSWORD, "newpass1", "newpass1");
        awaitToast(R.string.password_changed);
        assertFalse(dialog.isShowing());
        // A login with the new password returning 200 shows the server applied the change.
        assertEquals(200, Phone.post("user/login", "email", user.getEmail(), "password", "newpass1").status);
    }

    @Test
    public void changePasswordRefusesBadInput() {
        Phone.signIn("Ned");
        ProfileActivity profile = openProfile();
        // Each case breaks one field: an old password of 5 characters, a new password of 11
        // characters, and a confirmation that differs. Case i is paired with fields[i] and
        // errors[i].
        String[][] cases = {{"12345", "newpass1", "newpass1"}, {Phone.PASSWORD, "elevenchars", "elevenchars"},
                {Phone.PASSWORD, "newpass1", "newpass2"}};
        int[] fields = {R.id.password0, R.id.password1, R.id.password2};
        int[] errors = {R.string.error_short_password, R.string.error_password_length, R.string.error_confirm_password};
        for (int i = 0; i < cases.length; i++) {
            AlertDialog dialog = typePasswords(profile, cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(app().getString(errors[i]), ((EditText) dialog.findViewById(fields[i])).getError().toString());
        }
        // This input passes the local checks, but the server rejects the old password. The dialog
        // shows the changePassword_601 toast and stays open.
        AlertDialog dialog = typePasswords(profile, "wrongpw", "newpass1", "newpass1");
        awaitToast(R.string.changePassword_601);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void rankLinksOpenTheirLeaderboardTab() {
        Phone.signIn("Ros");
        Phone.playsSounds();
        ProfileActivity profile = openProfile();
        int[] links = {R.id.globalView, R.id.friendsView, R.id.weeklyView};
        // Tab 0, 1 and 2 follow the order of the links array. Clicking the parent row of each link
        // opens MainActivity on page 3, where only leaderboard button number tab is selected.
        for (int tab = 0; tab < 3; tab++) {
            ((View) profile.findViewById(links[tab]).getParent()).performClick();
            MainActivity main = Phone.next(profile);
            // Idling lets MainActivity attach its fragments before they are inspected.
            Phone.idle();
            assertEquals(3, main.mViewPager.getCurrentItem());
            for (Fragment page : main.getSupportFragmentManager().getFragments())
                if (page instanceof LeaderboardFragment)
                    for (int i = 0; i < 3; i++)
                        assertEquals(i == tab, ((LeaderboardFragment) page).btnGroupLayout.getChildAt(i).isSelected());
        }
    }

    @Test
    public void logOutReturnsToLogin() {
        final User user = Phone.signIn("Val");
        ProfileActivity profile = openProfile();
        // The logout entry is found by its text, and the confirmation dialog's positive button
        // logs out.
        viewWithText(profile, R.string.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        // Logging out removes the saved token from the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("token"));
        // The old session is checked until the server answers user/getUserInfo with 401.
        Phone.await("the server to end the session", new Phone.Condition() {
            @Override
            public boolean holds() {
                return Phone.post("user/getUserInfo", Phone.session(user)).status == 401;
            }
        });
        // The recorded LoginActivity intent is opened, so the test fails if that activity cannot
        // start after logout.
        Phone.open(next);
    }

    // ---- helpers ----

    static ProfileActivity openProfile() {
        // The name being non-empty marks the profile's details as loaded.
        final ProfileActivity profile = Phone.<ProfileActivity>open(new Intent(app(), ProfileActivity.class)).get();
        Phone.await("the profile", new Phone.Condition() {
            @Override
            public boolean holds() {
                return text(profile, R.id.nameView).length() > 0;
            }
        });
        return profile;
    }

    private static User detail(User user) {
        // The data of the user/getUserDetail reply is parsed into a User for the asserts.
        return Params.gson.fromJson(Phone.post("user/getUserDetail", Phone.session(user)).data, User.class);
    }

    /** A call and a put over the same second or so: one gains, one loses. */
    private static void playCallAndPut(User user) {
        User host = Phone.newUser("Host");
        // Both rounds bet on the same symbol in opposite directions and are finished after the
        // same wait, so one gains and one loses.
        int call = beginRound(user, newEvent(host, "Calls"), true);
        int put = beginRound(user, newEvent(host, "Puts"), false);
        try {
            Thread.sleep(1100); // the index moves each second
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        finishRound(user, call);
        finishRound(user, put);
    }

    /** A public stock event of the host, started a minute ago and open for an hour. */
    static int newEvent(User host, String name) {
        // Times are sent as UTC in yyyy-MM-dd HH:mm:ss. The start is 60000 ms ago and the end is
        // 3600000 ms from now.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = new Date().getTime();
        ApiResult event = Phone.post("event/createApprovingEvent", Phone.session(host, "eventName", name,
                "eventPool", 10000, "eventOdd", 2, "eventStartTime", utc.format(now - 60000),
                "eventEndTime", utc.format(now + 3600000), "eventType", 0, "eventCategory", 0));
        // The reply data is used as the failure message when the status is not 200.
        assertEquals(event.data, 200, event.status);
        return Params.gson.fromJson(event.data, Event.class).getEventId();
    }

    /** Joins the event and starts a round; returns its playId. */
    static int beginRound(User player, int eventId, boolean call) {
        ApiResult game = Phone.post("game/joinGame", Phone.session(player, "eventId", eventId));
        // Gson reads JSON numbers into a Map as Double, so gameId is passed back as read and
        // playId is narrowed through Number.intValue.
        ApiResult play = Phone.post("play/begin", Phone.session(player, "gameId", Params.gson.fromJson(game.data, Map.class)
                .get("gameId"), "symbol", "UKX", "isCall", call ? 1 : 0, "multiplier", 1));
        assertEquals(play.data, 200, play.status);
        return ((Number) Params.gson.fromJson(play.data, Map.class).get("playId")).intValue();
    }

    /** Finishes the round; returns its net. */
    static double finishRound(User player, int playId) {
        ApiResult result = Phone.post("play/finish", Phone.session(player, "playId", playId));
        assertEquals(result.data, 200, result.status);
        return ((Number) Params.gson.fromJson(result.data, Map.class).get("net")).doubleValue();
    }

    private static int pickCountry(ProfileActivity profile, int position) {
        profile.findViewById(R.id.flagView).performClick();
        // The flag click starts CountryActivity for a result. The test opens that intent itself,
        // clicks a row, and passes the result code and intent back to the profile.
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        final CountryActivity countries = Phone.<CountryActivity>open(request.intent).get();
        final ListView list = countries.findViewById(R.id.listView);
        Phone.await("the countries", new Phone.Condition() {
            @Override
            public boolean holds() {
                // Waits until the list holds a row at the wanted position.
                return list.getCount() > position;
            }
        });
        list.performItemClick(null, position, position);
        Intent result = shadowOf(countries).getResultIntent();
        shadowOf(profile).receiveResult(request.intent, shadowOf(countries).getResultCode(), result);
        // If the result carries no countryId, this returns 0.
        return result.getIntExtra("countryId", 0);
    }

    /** Opens the change-password dialog, fills it in and confirms. */
    private static AlertDialog typePasswords(ProfileActivity profile, String old, String password, String confirm) {
        viewWithText(profile, R.string.social_profile_change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password0)).setText(old);
        ((EditText) dialog.findViewById(R.id.password1)).setText(password);
        ((EditText) dialog.findViewById(R.id.password2)).setText(confirm);
        dialog.findViewById(R.id.confirmButton).performClick();
        return dialog;
    }

    /**
     * The stand-in Twitter account is one for all tests on this server: takes it off any user that
     * linked it, so it can be linked here and signed up elsewhere.
     */
    private static void releaseStandInTwitter() {
        // Logging in with the fixed Twitter id succeeds only when some user holds it. That user is
        // then relinked to "released" plus their id, which frees the id. Any status other than 200
        // means there is nothing to release.
        ApiResult holder = Phone.post("user/loginWithTwitter", "twId", StandInAccount.USER_ID, "twToken", StandInAccount.TOKEN);
        if (holder.status == 200) {
            int userId = Params.gson.fromJson(holder.data, User.class).getUserId();
            assertEquals(200, Phone.post("user/linkTwitter", "userId", userId, "twId", "released" + userId).status);
        }
    }

    static void awaitToast(int message) {
        final String text = app().getString(message);
        Phone.await("toast " + text, new Phone.Condition() {
            @Override
            public boolean holds() {
                // The check passes only while the latest toast matches; an earlier matching toast
                // that has been replaced does not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static View viewWithText(Activity activity, int text) {
        // The search starts at the window's decor view, so views inside dialogs are not searched.
        return viewWithText(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static View viewWithText(View view, String text) {
        // The search is depth-first in child order and returns the first TextView whose text
        // matches, or null if none does. contentEquals also compares styled CharSequence text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
