package com.dravatro.bullbear.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.page.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every open screen (BaseActivity registers each on create and removes it on destroy) so
 * that all of them can be closed at once.
 */
public class AppManager {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered screen and returns; the caller decides what opens next.
     */
    public static void finishAllAndExit() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Clears the session that BaseApp.setUser stored, so nothing signs in with it again, and opens
     * the login screen.
     */
    public static void forceLogout() {
        BaseApp.mUserId = 0;
        BaseApp.mToken = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BaseApp.mContext);
        sp.edit().remove("userId").remove("token").commit();

        Intent intent = new Intent(BaseApp.mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        BaseApp.mContext.startActivity(intent);
    }
}
