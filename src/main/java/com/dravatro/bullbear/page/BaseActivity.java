/*
 * Gives every screen that extends it shared setup and teardown. On create it records the activity
 * with AppManager and gets an analytics instance, and on destroy it removes the activity again.
 * One network error dialog is shared through the static BaseApp.dialog: onResume builds it when it
 * is absent, and onPause dismisses and clears it, so each resumed screen builds its own from its
 * own context. It also supplies helpers for the common title bar, for number parsing and for the
 * app's stored language.
 */
package com.dravatro.bullbear.page;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.AppManager;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.utils.GraphUtil;
import com.dravatro.bullbear.utils.StoreUtil;

import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    public Context mContext;
    /**
     * Set at construction from the runtime class, so in AddFriendActivity it reads
     * "AddFriendActivity".
     */
    public String TAG = getClass().getSimpleName();

    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppManager.addActivity(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any view is inflated, so the Calligraphy wrapper handles
        // inflation for this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the crash check on every resume, not just once.
        checkForCrashes();
        if (BaseApp.dialog == null) {
            BaseApp.dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_network_try)
                    .setPositiveButton("OK", null)
                    .create();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterManagers();
        // Clearing the field means the dialog, which was built on this screen's context, is not
        // reused by the next screen.
        if (BaseApp.dialog != null) {
            BaseApp.dialog.dismiss();
            BaseApp.dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters updates again and drops this activity from AppManager, undoing the
        // addActivity call made in onCreate.
        unregisterManagers();
        AppManager.removeActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseApp.LogE(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BaseApp.LogE(TAG, "onRestoreInstanceState");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Params.EXTERNAL_STORAGE_PERMIT_REQUEST) {
            // Only this request code combined with a grant of the first permission opens
            // GraphUtil.popUp; a denial or an empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GraphUtil.popUp(this);
            }
        }
    }

    public void goBack(View v) {
        onBackPressed();
    }

    /** The number the text holds, or null once the field shows that it holds none. */
    public Double parseNumber(TextView field, String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            field.setError(getString(R.string.error_invalid_number));
            return null;
        }
    }

    public void hideBack() {
        // These helpers expect backView, saveView and titleView in the screen's layout. Without
        // them, findViewById returns null and the call throws a NullPointerException.
        findViewById(R.id.backView).setVisibility(View.GONE);
    }

    public void showBack() {
        findViewById(R.id.backView).setVisibility(View.VISIBLE);
    }

    public void showSave() {
        findViewById(R.id.saveView).setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.titleView)).setText(title);
    }

    @Override
    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.titleView)).setText(resId);
    }

    public void checkForUpdates() {
        // Pairs with unregisterManagers, which onPause and onDestroy call.
        UpdateManager.register(this);
    }

    public void checkForCrashes() {
        CrashManager.register(this);
    }

    private void unregisterManagers() {
        UpdateManager.unregister();
    }

    public void setLanguage() {
        int lang = StoreUtil.getInt(mContext, Params.KEY_LOCALE);
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Only the three stored values change the locale. Any other value leaves the current
        // locale, though the configuration is still reapplied.
        switch (lang) {
            case Params.LOCALE_ENG:
                conf.setLocale(Locale.ENGLISH);
                break;
            case Params.LOCALE_SIMPLIFIED:
                conf.setLocale(Locale.SIMPLIFIED_CHINESE);
                break;
            case Params.LOCALE_TRADITIONAL:
                conf.setLocale(Locale.TRADITIONAL_CHINESE);
                break;
            default:
                break;
        }
        res.updateConfiguration(conf, dm);
    }
}
