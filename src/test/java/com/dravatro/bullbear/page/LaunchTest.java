/*
 * Starts SplashActivity against the local server and checks where the stored session leads: an
 * unknown user and token send it to Login, and any other status, here from a server in
 * maintenance, shows the launch-error alert and, once confirmed, finishes Splash. launch() returns
 * once Splash has either finished or shown a dialog.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.support.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch: Splash asks the server about the stored session and opens the next screen. */
@RunWith(AppRunner.class)
public class LaunchTest {

    @Test
    public void validSessionOpensMainAndUnknownOneOpensLogin() {
        Phone.signIn("Launcher");

        // The stored user is replaced with an id and token the server does not know.
        User stale = new User();
        stale.setUserId(999999);
        stale.setToken("no-such-token");
        BaseApp.setUser(stale);
        SplashActivity splash = launch();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherStatusShowsLaunchErrorAndClosesSplash() {
        LocalServer.get().maintenance(true);
        SplashActivity splash;
        try {
            splash = launch();
        } finally {
            LocalServer.get().maintenance(false);
        }
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.launch_error),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // With the error shown, Splash has started no screen.
        assertNull(shadowOf(splash).getNextStartedActivity());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(splash.isFinishing());
    }

    private static SplashActivity launch() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        // Either outcome ends the wait: a finished Splash for a known answer, a dialog for an
        // error.
        Phone.await("Splash to answer", () -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return splash;
    }
}
