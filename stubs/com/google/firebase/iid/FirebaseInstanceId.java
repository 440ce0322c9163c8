// Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid), whose served build lacks
// FirebaseInstanceIdService: a plain push service's token, made once per install and kept in
// SharedPreferences. The context comes from InstanceIdProvider (or a started instance-id
// service); without one, getToken returns null, as before registration has finished.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static volatile Context sContext;

    private FirebaseInstanceId() {
    }

    static void setContext(Context context) {
        sContext = context;
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context = sContext;
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
