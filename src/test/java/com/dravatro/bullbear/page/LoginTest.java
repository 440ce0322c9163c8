/*
 * Drives the login screen through Robolectric against the local server and checks where each way
 * of logging in leads. Each test opens a fresh LoginActivity with open(), fills or taps views the
 * way a user would, waits with Phone.await for replies that arrive asynchronously, then reads the
 * next started intent. nextScreen and getNextStartedActivity consume that intent, so the waits
 * only peek at it. The Facebook test cannot reach the network, so it builds the SDK's own result
 * with the reflective call helper and feeds it back as the activity result.
 */
package com.dravatro.bullbear.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.support.LocalServer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.core.StandInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in: email and password, the forgot-password dialog, Twitter and Facebook. */
@RunWith(AppRunner.class)
public class LoginTest {

    @Test
    public void logInWithEmailAndPasswordOpensMain() {
        // A server-side user whose password is Phone.PASSWORD; logging in with it must succeed.
        User user = Phone.newUser("Logger");
        LoginActivity login = open();
        logIn(login, user.getEmail(), Phone.PASSWORD);
        // The reply is asynchronous, and Login finishes itself once Main is started, so finishing
        // is the signal to wait for.
        Phone.await("Login to open Main", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        // Beyond the screen change, the app's static session must now hold this user's id.
        assertEquals(user.getUserId(), BaseApp.mUserId);
    }

    @Test
    public void badFieldsSendNothingAndAWrongPasswordShowsLogin601() {
        User user = Phone.newUser("Forgetful");
        LoginActivity login = open();
        // The progress bar is shown only while a request is out, so staying GONE proves no request
        // was sent.
        View progress = login.findViewById(R.id.progressBar);

        // Each bad field is rejected locally with an error on that field: a malformed email first,
        // then a five-character password.
        logIn(login, "not-an-email", Phone.PASSWORD);
        assertEquals(login.getString(R.string.error_invalid_email), field(login, R.id.email).getError());
        logIn(login, user.getEmail(), "12345");
        assertEquals(login.getString(R.string.error_short_password), field(login, R.id.password).getError());
        tap(login, R.string.login_forget_password);
        // The forgot-password dialog with its email field left empty must also refuse locally,
        // with a toast instead of a field error.
        AlertDialog forgot = (AlertDialog) ShadowDialog.getLatestDialog();
        forgot.findViewById(R.id.confirmButton).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
        // The dialog is closed before the last login so that the next check sees the login screen
        // alone.
        forgot.findViewById(R.id.closeButton).performClick();

        // A well-formed but wrong password does reach the server; waiting for the progress bar to
        // hide again means the reply came back.
        logIn(login, user.getEmail(), "wrong-pass");
        Phone.await("the login reply", () -> progress.getVisibility() == View.GONE);
        assertEquals(login.getString(R.string.login_601), ShadowToast.getTextOfLatestToast());
        // A refused login starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsANewPasswordToLogInWith() {
        User user = Phone.newUser("Reset");
        LoginActivity login = open();
        tap(login, R.string.login_forget_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwdEmailEdit)).setText(user.getEmail());
        dialog.findViewById(R.id.confirmButton).performClick();
        // The dialog closes only after the server has answered, and the confirmation alert
        // replaces it.
        Phone.await("the email sent alert", () -> !dialog.isShowing());
        AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.email_sent_pls_login),
                ((TextView) sent.findViewById(android.R.id.message)).getText().toString());

        // Reads the password the server mailed; it must differ from the one the user signed up
        // with, so the last login proves the reset took effect.
        String mailed = LocalServer.get().mailbox(user.getEmail());
        assertNotEquals(Phone.PASSWORD, mailed);
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging in with the mailed password opens Main, which finishes Login.
        logIn(login, user.getEmail(), mailed);
        Phone.await("Login to open Main", login::isFinishing);
    }

    @Test
    public void twitterUnknownAccountSignsUpThenLogsIn() {
        // The account the Twitter SDK reports during tests; unlinking it first makes it unknown to
        // the server whatever earlier tests did.
        String twId = String.valueOf(StandInAccount.USER_ID);
        LocalServer.get().unlinkTwitter(twId);
        LoginActivity login = open();
        tap(login, R.string.login_twitter);
        // peek rather than get, so the intent is still there to be read on the next line.
        Phone.await("the 602 to open Signup", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The Twitter path must tell Signup it came from loginType 2; the Facebook test expects 1.
        assertEquals(2, intent.getIntExtra("loginType", -1));

        SignupActivity signup = Phone.<SignupActivity>open(intent).get();
        // Signup fills its form from the account once the looper runs its posted work.
        Phone.idle();
        assertEquals(StandInAccount.NAME, signup.usernameEdit.getText().toString());
        assertEquals(StandInAccount.EMAIL, signup.emailEdit.getText().toString());
        assertEquals(View.VISIBLE, signup.signupFormLayout.getVisibility());
        signup.passwordEdit.setText(Phone.PASSWORD);
        signup.signupButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.await("Signup to open SignupOK", () -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals(SignupOKActivity.class.getName(), nextScreen(signup));
        // After signup the account is linked, so the same Twitter id now belongs to the signed-in
        // user.
        assertEquals(twId, BaseApp.mUser.getTwId());

        // A second login screen with the now-linked account goes straight to Main.
        LoginActivity again = open();
        tap(again, R.string.login_twitter);
        Phone.await("Login to open Main", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void facebookHandsOverToTheSdkAndAnUnknownAccountGoesToSignup() throws Exception {
        LoginActivity login = open();
        tap(login, R.string.login_facebook);
        // Tapping the button hands control to the SDK's own activity; nothing is sent to the
        // server yet.
        Intent handover = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), handover.getComponent().getClassName());
        Parcelable request = handover.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The request must ask for exactly these two permissions, compared as a set so their order
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")), call(request, "getPermissions"));

        // What FacebookActivity returns once Facebook has signed in an account nobody here has.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb" + System.nanoTime(),
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // Builds the SDK's success result from the original request and the made-up token, as the
        // SDK's activity would return it.
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) call(null, "createTokenResult", request, token));
        // Delivering the result to Login runs its Facebook callback, which asks the server about
        // the unknown account.
        shadowOf(login).receiveResult(handover, Activity.RESULT_OK, result);
        Phone.await("the 602 to open Signup", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent signup = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // The Facebook path must tell Signup it came from loginType 1.
        assertEquals(1, signup.getIntExtra("loginType", -1));
    }

    private static LoginActivity open() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and presses the button; validation happens on the click, so errors can be
     * read right after.
     */
    private static void logIn(LoginActivity login, String email, String password) {
        field(login, R.id.email).setText(email);
        field(login, R.id.password).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Clicks the first view whose whole text equals the string, package-visible so other screen
     * tests reuse it.
     */
    static void tap(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        String text = activity.getString(textId);
        // findViewsWithText matches case-insensitive substrings, which is why each hit is compared
        // exactly below.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        // No exact match fails the test instead of silently clicking nothing.
        throw new AssertionError("no view shows " + text);
    }

    private static String nextScreen(Activity activity) {
        // Consumes the next started intent, so a second call returns the one after it.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Calls one of the SDK's package-private methods of LoginClient (a static one when on is null). */
    private static Object call(Object on, String name, Object... args) throws Exception {
        // With a target, searches that object's class; with null, the SDK's result class for a
        // static method.
        Class<?> type = on != null ? on.getClass() : Class.forName("com.facebook.login.LoginClient$Result");
        for (Method m : type.getDeclaredMethods()) {
            // Matches by name and argument count only, taking the first such declared method, so
            // overloads of equal arity are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // The SDK's methods are package-private and can only be invoked after access is
                // opened.
                m.setAccessible(true);
                return m.invoke(on, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
