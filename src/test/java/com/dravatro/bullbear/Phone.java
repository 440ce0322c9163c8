package com.dravatro.bullbear;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.page.MainActivity;
import com.dravatro.bullbear.page.SplashActivity;
import com.dravatro.bullbear.support.LocalServer;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a tester does with the phone: waits for the app's replies, makes accounts on the stand-in
 * server, and opens screens the way the app opens them.
 */
public final class Phone {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger serial = new AtomicInteger();

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the phone play the app's sounds: Robolectric decodes no audio, so each file plays as an
     * hour-long clip (short looping clips would keep the clock-advancing idles busy).
     */
    public static void playsSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    /** Lets the main looper run until the condition holds; the server answers on other threads. */
    public static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.holds()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app has no request in flight and has handled every answer. */
    public static void answered() {
        Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        await("the server's answers", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        idle();
    }

    /** Posts a form to the stand-in server as the app does; returns its status and data. */
    public static ApiResult post(String path, Object... keyValues) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        Request request = new Request.Builder().url(LocalServer.get().url() + path)
                .header("Client", "App").post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            return new ApiResult(json.optInt("status", 502), json.optString("data", ""));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From now on the app's requests to this path fail, as on a dropped line. */
    public static void drops(final String path) {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        OkHttpUtils.initClient(client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith(path)) throw new IOException("dropped");
            return chain.proceed(chain.request());
        }).build());
    }

    /** A unique email address for a new account. */
    public static String email(String name) {
        return name.toLowerCase().replace(' ', '.') + serial.incrementAndGet() + "." + System.nanoTime() + "@test.example";
    }

    /** Signs a new user up with a verified email, as the sign-up screen does. */
    public static User newUser(String name) {
        String email = email(name);
        assertEquals(200, post("user/sendEmailVerify", "email", email).status);
        assertEquals(200, post("user/verifyEmail", "email", email,
                "emailVerifyCode", LocalServer.get().mailbox(email)).status);
        ApiResult result = post("user/signupWithEmail", "userName", name + serial.incrementAndGet(),
                "email", email, "photoUrl", "", "password", PASSWORD, "referCode", "",
                "countryId", "0", "countryCode", "");
        assertEquals(result.data, 200, result.status);
        User user = Params.gson.fromJson(result.data, User.class);
        user.setEmail(email);
        return user;
    }

    /** The session fields of a signed-in user, to post as the app does. */
    public static Object[] session(User user, Object... more) {
        Object[] all = new Object[more.length + 4];
        all[0] = "userId";
        all[1] = user.getUserId();
        all[2] = "token";
        all[3] = user.getToken();
        System.arraycopy(more, 0, all, 4, more.length);
        return all;
    }

    /**
     * Signs a new user in the way a returning user starts the app: the session is stored, Splash
     * launches against the server and opens Main, whose intent is returned.
     */
    public static User signIn(String name) {
        User user = newUser(name);
        BaseApp.setUser(user);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("Splash to open Main", new Condition() {
            @Override
            public boolean holds() {
                return splash.isFinishing();
            }
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return user;
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen this one started, opened. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return Phone.<T>open(intent).get();
    }
}
