/*
 * Swaps OkHttpUtils' client for a copy whose EventListener records every request at callStart, so
 * requests are counted even if no response comes. A token refresh is then run signed out and again
 * after BaseApp.setUser. Only the second must send one form request to /firebase/pairToken
 * carrying the user id, the user's token and the current instance-ID token.
 */
package com.dravatro.bullbear.service;

import android.content.Intent;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.page.BaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.FormBody;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;

/**
 * A refreshed push token is paired with the signed-in user, and kept to itself when signed out.
 */
@RunWith(AppRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    @Test
    public void aRefreshedTokenIsPairedWhenSignedInAndNotWhenSignedOut() {
        final List<Request> sent = new CopyOnWriteArrayList<>();
        // newBuilder keeps the existing client's settings and only adds the listener.
        OkHttpUtils.initClient(OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .eventListener(new EventListener() {
                    @Override
                    public void callStart(Call call) {
                        sent.add(call.request());
                    }
                }).build());

        refreshToken();
        assertEquals(0, sent.size());

        User user = Phone.newUser("Pusher");
        BaseApp.setUser(user);
        refreshToken();
        assertEquals(1, sent.size());
        assertEquals("/firebase/pairToken", sent.get(0).url().encodedPath());
        FormBody form = (FormBody) sent.get(0).body();
        Map<String, String> fields = new HashMap<>();
        // Form fields are read by index into a map; a repeated name would keep its last value.
        for (int i = 0; i < form.size(); i++) fields.put(form.name(i), form.value(i));
        assertEquals(String.valueOf(user.getUserId()), fields.get("userId"));
        assertEquals(user.getToken(), fields.get("token"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), fields.get("android"));
    }

    private static void refreshToken() {
        // create followed by startCommand is how the service receives a delivered intent, here the
        // token-refresh action.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }
}
