/*
 * Walks through Settings in one signed-in session. The helper opens the settings page through
 * homeButton3, and it is called again whenever Main is replaced. Each switch is checked against
 * the server, the stored prefs and the music player. Each web row must open WebViewActivity with
 * its title and URL. Two language picks must each restart the app through Splash in that language,
 * and log out must finish Main, open Login, clear the token and end the session on the server.
 */
package com.dravatro.bullbear.page;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.utils.StoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the push and music switches, the web pages, language and log out. */
@RunWith(AppRunner.class)
public class SettingFragmentTest {

    @Before
    public void freshStart() {
        new MainActivityTest().freshStart();
    }

    /**
     * Idling after the click lets the page switch settle before the fragment is looked up.
     */
    static SettingFragment settings(MainActivity main) {
        main.findViewById(R.id.homeButton3).performClick();
        Phone.idle();
        return MainActivityTest.page(main, SettingFragment.class);
    }

    @Test
    public void settingsSwitchesOpenPagesChangeLanguageAndLogOut() throws Exception {
        final User me = Phone.signIn("Lea");
        MainActivity main = MainActivityTest.open(true);
        SettingFragment settings = settings(main);

        // Pushes start on for a freshly signed-in user.
        assertTrue(settings.notifyView.isChecked());
        settings.notifyView.performClick();
        // Waits until both the server's user info and the local user report pushes off, so the
        // toggle is proven to have reached both.
        Phone.await("pushes off on the server", () -> Phone.post("user/getUserInfo", Phone.session(me))
                .data.contains("\"userNotifyOn\":0") && BaseApp.mUser.getUserNotifyOn() == 0);

        // Music starts on, with the player already running.
        assertTrue(settings.musicView.isChecked() && main.mp.isPlaying());
        settings.musicView.performClick();
        assertFalse(StoreUtil.getBool(main, "prefMusic"));
        // Switching music off drops the player (mp is null) instead of pausing it; switching it on
        // again must store the pref and have a playing player.
        assertNull(main.mp);
        settings.musicView.performClick();
        assertTrue(StoreUtil.getBool(main, "prefMusic") && main.mp.isPlaying());

        // The three arrays are indexed together: row i must open a page titled titles[i] that
        // loads links[i].
        int[] rows = {R.id.goRuleView, R.id.goTermsView, R.id.goPolicyView};
        int[] titles = {R.string.game_rule, R.string.terms_of_use, R.string.privacy_policy};
        String[] links = {"https://www.app.example/rules", "https://www.app.example/terms", "https://www.app.example/privacy"};
        for (int i = 0; i < rows.length; i++) {
            settings.getView().findViewById(rows[i]).performClick();
            WebViewActivity page = Phone.next(main);
            assertEquals(main.getString(titles[i]), ((TextView) page.findViewById(R.id.titleView)).getText().toString());
            assertEquals(links[i], shadowOf(page.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        }

        // Language: kept, and the app restarts from Splash in the chosen language.
        int[] choices = {2, 1};
        // shown[i] holds the expected language name and music label after choice i; the two picks
        // are done one after the other to check both labels.
        String[][] shown = {{"繁體中文", "音樂"}, {"简体中文", "音乐"}};
        for (int i = 0; i < choices.length; i++) {
            settings.localeView.performClick();
            AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
            languages.getListView().performItemClick(null, choices[i], 0);
            languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.idle();
            // The stored locale pref equals the list position that was clicked.
            assertEquals(choices[i], StoreUtil.getInt(main, "prefLocale"));
            assertTrue(main.isFinishing());
            // Splash follows the finished Main, and once Splash finishes the next activity is the
            // new Main, so main and settings are reassigned for the next pick and for log out.
            final SplashActivity splash = Phone.next(main);
            Phone.await("Splash to open Main", () -> splash.isFinishing());
            main = Phone.next(splash);
            settings = settings(main);
            assertEquals(shown[i][0], settings.languageView.getText().toString());
            assertEquals(shown[i][1], settings.musicView.getText().toString());
        }

        // Log out: the session ends here and on the server, and Login opens.
        settings.getView().findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the log-out work run before Main and the started Login are checked.
        Phone.idle();
        assertTrue(main.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The token is reset to the empty string, not null.
        assertEquals("", BaseApp.mToken);
        // A 401 from the server with the old session shows it was ended there too.
        Phone.await("the server to end the session", () -> Phone.post("user/getUserInfo", Phone.session(me)).status == 401);
    }
}
