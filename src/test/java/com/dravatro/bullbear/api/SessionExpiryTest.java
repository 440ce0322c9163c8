/*
 * Signs a user in, ends the session on the server, then lets a newly opened profile screen hit the
 * rejected call. It then checks the app-wide effects: both open screens finish, the expiry toast
 * shows, the stored token is removed, Login is started, and a later Splash also goes to Login.
 */
package com.dravatro.bullbear.api;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.page.LoginActivity;
import com.dravatro.bullbear.page.NotifyActivity;
import com.dravatro.bullbear.page.ProfileActivity;
import com.dravatro.bullbear.page.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session expiry: a 401 on any call logs the user out everywhere. */
@RunWith(AppRunner.class)
public class SessionExpiryTest {

    @Test
    public void a401ClosesEveryScreenClearsTheSessionAndTheNextStartOpensLogin() {
        User user = Phone.signIn("Expiring");
        // Opened before the logout, so its finishing shows that screens already open are closed,
        // not only the one whose call failed.
        Activity notices = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        // The session ends elsewhere (logged out on another phone).
        assertEquals(200, Phone.post("user/logout", Phone.session(user, "device", 1)).status);

        // Opened after the logout, so its requests carry the dead token and draw the 401.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Phone.await("the 401", profile::isFinishing);
        assertEquals(profile.getString(R.string.token_expire_login), ShadowToast.getTextOfLatestToast());
        assertTrue(notices.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        // Checks that the key is gone, not merely that it is empty.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("token"));
        // Login is started from the application, since every screen is finishing at this point.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A fresh Splash with no stored session must route to Login, not Main.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Phone.await("Splash to answer", splash::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
