/*
 * Holds app-wide constants and needs no instance. It covers number formatters, a shared Gson with
 * a Map<String, String> type, preference keys and page links. It also defines integer codes for
 * chat, notification, push, event, friend, login, locale and share kinds, activity request codes,
 * and drawable lookups keyed by market symbol. The only method builds a crest image URL from an
 * id.
 */
package com.dravatro.bullbear.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public final class Params {
    /**
     * Groups thousands with up to two decimals and drops trailing zeros: 1234567.891 gives
     * "1,234,567.89" and 12.50 gives "12.5". DecimalFormat is not synchronized, so these shared
     * instances suit use from one thread at a time.
     */
    public static final DecimalFormat numFormat = new DecimalFormat("#,###.##");
    /**
     * No grouping. With the default HALF_EVEN rounding, 0.125 gives "0.12" and 1234.567 gives
     * "1234.57".
     */
    public static final DecimalFormat floatFormat = new DecimalFormat("#.##");
    /**
     * Rounds to a whole number with grouping: 1234567.8 gives "1,234,568".
     */
    public static final DecimalFormat intFormat = new DecimalFormat("#,###");
    /**
     * One optional decimal: 3.14 gives "3.1".
     */
    public static final DecimalFormat poolFormat = new DecimalFormat("#.#");
    /**
     * The anonymous TypeToken subclass captures the generic arguments, so gson.fromJson(json,
     * type) returns a Map<String, String>.
     */
    public static final Type type = new TypeToken<Map<String, String>>(){}.getType();
    public static final Gson gson = new Gson();

    public static final int PAGE_SIZE = 100;
    public static final String EMPTY_OBJ = "{}";
    public static final String EMPTY_ARR = "[]";

    public static final String DOLLAR = "$";
    public static final String JING = "#";
    public static final String ODD = "1:";

    /**
     * Stored preference names; renaming one makes previously saved values unreadable under the new
     * key.
     */
    public static final String KEY_USER = "user";
    public static final String KEY_SOUND = "prefSound";
    public static final String KEY_MUSIC = "prefMusic";
    public static final String KEY_LOCALE = "prefLocale";
    public static final String KEY_REGULAR_GAME = "prefRegular";
    public static final String KEY_LOGIN_TYPE = "loginType";
    public static final String KEY_LAUNCH = "launchInfo";
    public static final String KEY_TEACH1 = "prefTeach1";
    public static final String KEY_TEACH0 = "prefTeach0";
    public static final String KEY_TEACH3 = "prefTeach3";
    public static final String KEY_STORAGE_PERMISSION = "prefStoragePermission";
    public static final String LINK_RULES = "https://www.gameapp.example/rules";
    public static final String LINK_TERMS = "https://www.gameapp.example/terms";
    public static final String LINK_PRIVACY = "https://www.gameapp.example/privacy";

    public static final int PLAY_STOP = 1;
    public static final int PLAY_FINISH = 2;

    public static final int CHAT_TXT_SENT = 0;
    public static final int CHAT_TXT_RECV = 1;
    public static final int CHAT_IMG_SENT = 2;
    public static final int CHAT_IMG_RECV = 3;
    /**
     * Equals the number of chat codes 0 to 3, so adding a chat kind means raising it.
     */
    public static final int CHAT_TYPES = 4;

    public static final int NOTIFY_NONE = 0;
    public static final int NOTIFY_FRIEND_YOU = 1;
    public static final int NOTIFY_FB_FRIEND_JOIN = 2;
    public static final int NOTIFY_EVENT_TOP = 3;
    public static final int NOTIFY_WEEKLY_TOP = 4;
    public static final int NOTIFY_APPROVE_FRIEND = 5;
    public static final int NOTIFY_FIRST_PLAY_DAY = 6;
    public static final int NOTIFY_CONS_SEVEN_DAY = 7;
    public static final int NOTIFY_PUNISH_IDLE = 8;
    public static final int NOTIFY_REFER_FRIEND = 9;
    public static final int NOTIFY_CONTENT_APPROVAL = 12;
    public static final int NOTIFY_SIGNUP_USER_REFER = 10;
    public static final int NOTIFY_SIGNUP_EVENT_REFER = 11;
    public static final int NOTIFY_SIGNUP_COMPANY_REFER = 13;
    public static final int NOTIFY_TYPES = 20;

    public static final int PUSH_CHAT = 0;
    public static final int PUSH_SYSTEM = 1;
    public static final int PUSH_INVITE_YOU = 2;
    public static final int PUSH_ACCEPT_YOU = 3;
    public static final int PUSH_BANKRUPT = 4;
    public static final int PUSH_EVENT = 5;
    public static final int PUSH_IN_LINK = 6;
    public static final int PUSH_OUT_LINK = 7;

    /**
     * EVENT_TYPES counts the three visibility codes 0 to 2. EVENT_FINISH below reuses the value 3,
     * so a number's meaning depends on which group it is compared with.
     */
    public static final int EVENT_PUBLIC = 0;
    public static final int EVENT_FRIEND = 1;
    public static final int EVENT_PRIVATE = 2;
    public static final int EVENT_TYPES = 3;

    /**
     * Friend states are not contiguous, so they cannot be used as array indexes.
     */
    public static final int FRIEND_INVITE = 1;
    public static final int FRIEND_FRIEND = 3;
    public static final int FRIEND_NONE = 9;

    public static final int LEADER_NETWORTH = 1;
    public static final int LEADER_WINLOSE = 2;

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ADV = 1;
    public static final int TYPE_SOCCER = 2;

    public static final int THE_PHANTOM = 129;
    public static final int THE_TUTOR_GAME = -1;

    public static final int LOGIN_EMAIL = 0;
    public static final int LOGIN_FB = 1;
    public static final int LOGIN_TW = 2;

    public static final int LOCALE_ENG = 0;
    public static final int LOCALE_SIMPLIFIED = 1;
    public static final int LOCALE_TRADITIONAL = 2;

    public static final String ACTION_PUSH_CHAT = "push_chat";
    public static final String ACTION_PUSH_EVENT = "push_event";

    public static final int SHARE_EVENT = 0;
    public static final int SHARE_GAME = 1;
    public static final int SHARE_REFER = 2;
    public static final int SHARE_OTHER = 3;

    public static final int EVENT_FINISH = 3;
    public static final int EVENT_START = 2;
    public static final int EVENT_VALID = 1;
    public static final int EVENT_DELETE = 9;

    /**
     * Request codes are distinct so result and permission callbacks can tell the originating
     * request apart.
     */
    public static final int TAKE_PHOTO_REQUEST = 77;
    public static final int PICK_IMAGE_REQUEST = 88;
    public static final int EMAIL_VERIFY_REQUEST = 999;
    public static final int SELECT_MATCH_REQUEST = 333;
    public static final int EXTERNAL_STORAGE_PERMIT_REQUEST = 111;
    public static final int COUNTRY_REQUEST = 1111;
    public static final int APPLICATION_SETTINGS_REQUEST = 222;

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass filled at class load. An
     * unlisted symbol returns null, and bgs below has no "FIFA" entry although logos does.
     */
    public static final Map<String, Integer> logos = new HashMap<String, Integer>(){{
        put("FTSE", R.drawable.logo_ftse);
        put("HSI", R.drawable.logo_hangseng);
        put("IXIC", R.drawable.logo_nasdaq);
        put("BT", R.drawable.logo_bt);
        put("FIFA", R.drawable.logo_fifa);
    }};

    public static final Map<String, Integer> bgs = new HashMap<String, Integer>(){{
        put("FTSE", R.drawable.bg_game_ftse);
        put("HSI", R.drawable.bg_game_hsi);
        put("IXIC", R.drawable.bg_game_nasdaq);
        put("BT", R.drawable.bg_game_bitcoin);
    }};

    /**
     * Appends the id and ".png" to a fixed crest path, so 42 ends in "/42.png".
     */
    public static String flagUrl(int uid) {
        return "https://ls.sportradar.com/ls/crest/medium/" + uid + ".png";
    }

    /**
     * Indexes must stay below each array's length: 5, 3 and 6 entries respectively.
     */
    public static final int[] bgEvents = {R.drawable.bg_event, R.drawable.bg_event2, R.drawable.bg_event3, R.drawable.bg_event4, R.drawable.bg_event5};
    public static final int[] bgFootballEvents = {R.drawable.bg_event_football, R.drawable.bg_event_football1, R.drawable.bg_event_football2};
    public static final int[] bgFootballLabels = {R.drawable.light1, R.drawable.light1a, R.drawable.light2, R.drawable.light2a, R.drawable.light3, R.drawable.light3a};

    /**
     * Only compile-time constants, so they are read as Params.Analytics.POP_MARKET without an
     * enclosing instance.
     */
    public final class Analytics {
        public static final String POP_MARKET = "pop_market";
        public static final String POP_USER = "pop_user";
        public static final String POP_HANDLE = "pop_handle";
    }

    public final class Billing {
        /**
         * Google Play's reserved static test product; the others are store product ids.
         */
        public static final String ITEM_TEST = "android.test.purchased";
        public static final String ITEM_WORTH_70K = "worth_70k";
        public static final String ITEM_WORTH_270K = "worth_270k";
        public static final String ITEM_WORTH_540K = "worth_540k";
    }
}
