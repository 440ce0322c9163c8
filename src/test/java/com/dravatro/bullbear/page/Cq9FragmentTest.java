/*
 * A Robolectric test opens the CQ9 tab of MainActivity, picks a game from its list, plays it in
 * the web view activity and then leaves. It checks both the screens and the HTTP paths the app
 * requests. recordRequests replaces the shared OkHttpUtils client with one whose event listener
 * logs each call's path. Because of that, the test can assert the game and logout requests that
 * the screens send.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.EventListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CQ9 games page: the list, and a game played in its web view until the player leaves.
 */
@RunWith(AppRunner.class)
public class Cq9FragmentTest {

    @Test
    public void aListedGameOpensInTheWebViewAndLeavingLogsOut() {
        Phone.playsSounds();
        Phone.signIn("Gamer");
        // Recording starts before MainActivity is built, so the first list fetch is captured too.
        final List<String> paths = recordRequests();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = screen.get();
        main.findViewById(R.id.homeButton4).performClick();
        final ListView list = main.findViewById(R.id.listCQ9);
        Phone.await("the game list", () -> list.getChildCount() == 5);
        assertEquals("Dragon Dice", ((TextView) list.getChildAt(2).findViewById(R.id.nameView)).getText().toString());

        // Row 2 is the Dragon Dice row checked above, and its game code reaches the started intent
        // as CQ03.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("CQ03", play.getStringExtra("gameCode"));
        ActivityController<cq9_webview_activity> game = Phone.open(play);
        final WebView web = game.get().findViewById(R.id.webView);
        // Both the loaded page and the recorded request must name CQ03.
        Phone.await("the game's page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/cq9/play/CQ03"));
        assertTrue(paths.contains("/game/cq9/CQ03"));

        game.get().findViewById(R.id.backView).performClick();
        assertTrue(game.get().isFinishing());
        // The logout request is checked only after the game activity has been driven through
        // destroy.
        game.pause().stop().destroy();
        assertTrue(paths.contains("/game/cq9/logout"));

        // Back on the list, it is fetched again and shown once.
        screen.pause().resume();
        // After the refetch is answered, the count stays 5 rather than 10, so reloading replaces
        // the list instead of appending to it.
        Phone.answered();
        assertEquals(5, list.getAdapter().getCount());
    }

    /** The paths of the requests the app sends from now on, as it sends them. */
    private static List<String> recordRequests() {
        // A thread-safe list is used because the listener may add paths from request threads while
        // the test thread reads them.
        final List<String> paths = new CopyOnWriteArrayList<>();
        // The new client is built from the current one, so its other settings carry over; only the
        // event listener is added.
        OkHttpUtils.initClient(OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .eventListener(new EventListener() {
                    @Override
                    public void callStart(Call call) {
                        // Only the encoded path is kept, without host or query, so checks compare
                        // plain paths such as /game/cq9/logout.
                        paths.add(call.request().url().encodedPath());
                    }
                }).build());
        return paths;
    }
}
