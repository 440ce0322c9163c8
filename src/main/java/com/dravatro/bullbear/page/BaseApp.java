/*
 * Application subclass that sets up process-wide services at startup and offers static helpers
 * used across screens. onCreate works in a fixed order: it stores the context, builds the shared
 * circle transform, creates the storage folder, loads the touch sound, and configures fonts, the
 * HTTP client and Twitter. It then sets the regular-game flag and restores state through
 * parseLaunch and then loadUser. The statics these fill (mConst, mUser, the Adv lists, mUserId,
 * mToken) are read by other code and replaced through setUser and parseLaunch. The toast, image,
 * dialog and keyboard helpers are thin wrappers over Android and Glide calls.
 */
package com.dravatro.bullbear.page;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Adv;
import com.dravatro.bullbear.model.CQ9Url;
import com.dravatro.bullbear.model.Const;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.Leader;
import com.dravatro.bullbear.model.Market;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.utils.StoreUtil;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Keeps process-wide state in static fields. mContext is only set in onCreate, so the static
 * helpers that use it (toasts, Glide, playTouch, setUser, loadUser) must not run before the
 * Application is created.
 */
public class BaseApp extends Application {

    public static Context mContext;
    public static AlertDialog dialog;
    private static SoundPool soundPool;
    private static int soundId;
    /**
     * Screen size in pixels is read once from the system display metrics when the class loads;
     * because the fields are final, the values do not follow later rotation or resizing.
     */
    public static final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static final int height = Resources.getSystem().getDisplayMetrics().heightPixels;
    public static final String FILE_KEY = "bullbear";
    /**
     * Folder named by FILE_KEY under external storage; onCreate creates it when it is absent or is
     * not a directory.
     */
    public static File FILE_DIR = new File(Environment.getExternalStorageDirectory(), FILE_KEY);
    public static Market mMarket = new Market();
    public static Const mConst = new Const();
    public static int mUserId;
    /**
     * Login state. An id of 0 and an empty token are also the values loadUser falls back to when
     * nothing is saved.
     */
    public static String mToken = "";
    private static CircleTransform circleTransform;
    public static CQ9Url url;
    public static CQ9Url message;
    public static List<Adv> mAdhocs;
    public static List<Adv> mSponsors;
    public static List<Adv> mPartners;
    public static User mUser;
    public static boolean shownAdHoc;
    /**
     * When true, screens such as ChatActivity swap in the football background.
     */
    public static boolean isFootball;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate or any class from a secondary dex file
        // is loaded, on devices without native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because loadUser at the end of onCreate, and every static
        // helper, reads mContext.
        mContext = this;

        // Shared by showPhoto; callers of showAvatar pass their own transform instead.
        circleTransform = new CircleTransform(this);
        if (!FILE_DIR.exists() || !FILE_DIR.isDirectory()) {
            FILE_DIR.mkdirs();
        }

        //音频播放池初始化
        soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        // playTouch passes soundId to play. SoundPool loads asynchronously, so a play issued
        // before loading finishes makes no sound.
        soundId = soundPool.load(this, R.raw.touch, 50);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Nexa Bold.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // The connect, write and read timeouts are each 20 seconds. The client is installed
        // globally in OkHttpUtils, so every request made through that library shares these limits.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.initClient(okHttpClient);
        TwitterConfig config = new TwitterConfig.Builder(this)
                .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.twitter_api_key), getString(R.string.twitter_api_secret)))
                .build();
        Twitter.initialize(config);

        // Every day except Wednesday (GMT+8) sets the regular flag
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        int day = gmt.get(Calendar.DAY_OF_WEEK);
        if (day != Calendar.WEDNESDAY) {
            // The flag is only ever set to true here; on a Wednesday the stored value is left
            // unchanged rather than cleared.
            StoreUtil.setBool(this, Params.KEY_REGULAR_GAME, true);
        }

        String launchInfo = StoreUtil.get(this, Params.KEY_LAUNCH);
        // The launch data is a JSON string cached under KEY_LAUNCH. Whatever that string holds,
        // parseLaunch's finally block leaves mConst, mUser and the three lists non-null after this
        // call.
        parseLaunch(launchInfo);

        // Restores mUserId and mToken from the default SharedPreferences, separately from the
        // mUser object built from launch data.
        loadUser();
    }

    public static void playTouch() {
        // Plays at full volume on both channels, with priority 0, no loop and normal rate, and
        // only when StoreUtil reports KEY_MUSIC as on.
        if (StoreUtil.getBoolDefaultFalse(mContext, Params.KEY_MUSIC))
            soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    public static void LogE(String TAG, Object msg) {
        Log.e(TAG, "LogE-->" + msg);
    }

    public static AlertDialog showAlert(Context context, String title, String msg,
                                        DialogInterface.OnClickListener listener) {
        // The dialog is already shown when it is returned. Its single positive button runs
        // listener, and a null listener simply dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, listener)
                .show();
    }

    public static AlertDialog showAlert(Context context, int titleId, int msgId,
                                        DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(R.string.yes, listener)
                .show();
    }

    public static AlertDialog showConfirm(Context context, int titleId, int msgId,
                                          DialogInterface.OnClickListener listener) {
        // Cancel has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static AlertDialog showSettingAlert(Context context, int titleId, int msgId,
                                               DialogInterface.OnClickListener listener) {
        // Cancel sits in the neutral slot rather than the negative one.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(R.string.setting, listener)
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    public static void showPhoto(String url, ImageView imageView) {
        // Uses the application context and the shared circle transform built in onCreate; no
        // placeholder or error image is set.
        Glide.with(mContext)
                .load(url)
                .transform(circleTransform)
                .into(imageView);
    }

    public static void showFlag(String url, ImageView imageView) {
        // Falls back to flag_default when the image fails to load.
        Glide.with(mContext)
                .load(url)
                .error(R.drawable.flag_default)
                .into(imageView);
    }

    public static void showAvatar(Context context, String url, ImageView imageView, CircleTransform circleTransform) {
        // Shows icon_photo while the image loads and again if loading fails.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.icon_photo)
                .error(R.drawable.icon_photo)
                .transform(circleTransform)
                .into(imageView);
    }

    public static void showReferPage(Context context) {
        Intent intent = new Intent(context, ReferActivity.class);
        context.startActivity(intent);
    }

    public static void shortToast(String s) {
        // Null or empty strings are skipped so no blank toast appears; the resource-id overloads
        // below have no such check.
        if (!TextUtils.isEmpty(s))
            Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(String s) {
        if (!TextUtils.isEmpty(s))
            Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
    }

    public static void shortToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
    }

    public static int dp2px(int dp) {
        // The cast truncates the float toward zero: at density 1.5, dp 3 gives 4.5, which becomes
        // 4. System display metrics are used, not the app's own resources.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float sp2px(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static String joinListToString(List<String> strs, CharSequence separator) {
        String s;
        // Null or empty input returns an empty string. Otherwise the separator goes only between
        // items, so ["a","b","c"] with ", " yields "a, b, c".
        if (strs != null && strs.size() != 0) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = strs.iterator();
            if (iterator.hasNext()) {
                builder.append(iterator.next());

                while (iterator.hasNext()) {
                    builder.append(separator).append(iterator.next());
                }
            }
            s = builder.toString();
        } else {
            s = "";
        }
        return s;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Works through the view's window token, so the view must be attached to a window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before Android's email pattern is applied.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String cashFormat(double num) {
        // The minus sign goes before the dollar sign: -12.5 gives "-$" followed by numFormat
        // applied to 12.5. costFormat below does the same with intFormat.
        return num >= 0 ? '$' + Params.numFormat.format(num)
                : "-$" + Params.numFormat.format(-num);
    }

    public static String costFormat(double num) {
        return num >= 0 ? '$' + Params.intFormat.format(num)
                : "-$" + Params.intFormat.format(-num);
    }

    public static String rankFormat(int rank) {
        // Rank 0 prints as "--. " and rank 3 prints as "3. ".
        return rank == 0 ? "--. " : rank + ". ";
    }

    /**
     * Competition ranking over a list that must already be ordered by net worth, because ties are
     * detected only between neighbours. Net worths 100, 80, 80, 50 get ranks 1, 2, 2, 4: a tied
     * entry copies the previous rank, and the next distinct value takes its index plus one. An
     * empty list is left unchanged.
     */
    public static void configWorthRank(List<Leader> leaders) {
        int len = leaders.size();
        for (int i = 0; i < len; i++) {
            if (i == 0)
                leaders.get(0).setRank(1);
            else if (leaders.get(i).getNetWorth() == leaders.get(i - 1).getNetWorth())
                leaders.get(i).setRank(leaders.get(i - 1).getRank());
            else
                leaders.get(i).setRank(i + 1);
        }
    }

    /**
     * Same ranking as configWorthRank, keyed on game score.
     */
    public static void configPlayRank(List<Leader> leaders) {
        int len = leaders.size();
        for (int i = 0; i < len; i++) {
            if (i == 0)
                leaders.get(0).setRank(1);
            else if (leaders.get(i).getGameScore() == leaders.get(i - 1).getGameScore())
                leaders.get(i).setRank(leaders.get(i - 1).getRank());
            else
                leaders.get(i).setRank(i + 1);
        }
    }

    /**
     * Updates the in-memory id and token and writes them under the keys loadUser reads. commit
     * writes synchronously, so a restart right afterwards still sees the new login. mUser is not
     * touched.
     */
    public static void setUser(User user) {
        mUserId = user.getUserId();
        mToken = user.getToken();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("userId", user.getUserId());
        editor.putString("token", user.getToken());
        editor.commit();
    }

    public static void loadUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing id falls back to 0 and a missing token to an empty string.
        mUserId = sp.getInt("userId", 0);
        mToken = sp.getString("token", "");
    }

    /**
     * Builds the tutorial room locally instead of fetching it. It has the fixed id
     * Params.THE_TUTOR_GAME, a valid state and fixed start and end times, and each call returns a
     * new Event.
     */
    public static Event getTutorGame() {
        Event ev = new Event();
        ev.setEventId(Params.THE_TUTOR_GAME);
        ev.setEventName("Tutorial Game");
        ev.setEventState(Params.EVENT_VALID);
        ev.setEventStartTime("2017-11-11 11:11:11");
        ev.setEventEndTime("2099-12-12 12:12:12");
        ev.setEventHostName("Bull Bear");
        ev.setEventHostPhotoUrl("https://images.example/ads/logo_app.png");
        ev.setEventDesc("Game Room opened for Tutorial!");

        return ev;
    }

    public static void parseLaunch(String json) {
        try {
            JSONObject object = new JSONObject(json);

            // Every key is optional: a missing key falls back to Params.EMPTY_OBJ or
            // Params.EMPTY_ARR.
            mConst = Params.gson.fromJson(object.optString("launchInfo", Params.EMPTY_OBJ), Const.class);
            mUser = Params.gson.fromJson(object.optString("user", Params.EMPTY_OBJ), User.class);
            // The anonymous TypeToken subclass keeps the generic List<Adv> type, so Gson builds
            // Adv objects rather than maps.
            Type type = new TypeToken<List<Adv>>() {
            }.getType();
            mAdhocs = Params.gson.fromJson(object.optString("adhoc", Params.EMPTY_ARR), type);
            mPartners = Params.gson.fromJson(object.optString("partners", Params.EMPTY_ARR), type);
            mSponsors = Params.gson.fromJson(object.optString("sponsors", Params.EMPTY_ARR), type);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If parsing throws partway, fields assigned before the failure keep their new values
            // and the rest keep what they held before. This block then replaces any null field
            // with an empty instance, so readers need no null checks.
            if (mConst == null)
                mConst = new Const();
            if (mUser == null)
                mUser = new User();
            if (mAdhocs == null)
                mAdhocs = new ArrayList<>();
            if (mPartners == null)
                mPartners = new ArrayList<>();
            if (mSponsors == null)
                mSponsors = new ArrayList<>();
        }
    }

    public static int getStringIdentifier(Context context, String name) {
        // Looks up a string resource by name in the app package; Android returns 0 when no such
        // resource exists.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
