/*
 * Builds and sends every HTTP request the app makes to its backend, with one static method per
 * endpoint. Each method returns at once and reports its outcome through the ApiCallback passed in.
 * Each starts an OkHttpUtils GET or POST, resolves the endpoint path against HOST through apiUrl,
 * adds a fixed Client header and its form fields, tags the request with TAG and executes it. Most
 * calls read the session user id and token from BaseApp at the moment of the call, so those fields
 * must already hold the signed-in session. Sign-up, login, password reset, email verification,
 * market, index, country, upload and launch calls instead take identity from their arguments or
 * send none.
 */
package com.dravatro.bullbear.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members and is declared final, so it is used through the class name and cannot
 * be extended.
 */
public final class ApiManager {

    private final static String DEV_HOST = "https://api-dev.example/";
    // A run points the app at another server with -Dbullbear.host=http://HOST:PORT/
    private final static String HOST = System.getProperty("bullbear.host", "https://api.example/");

    private final static String HOT_HOST = "https://hotfix.example/";

    /**
     * Every request here carries this tag except the three game/cq9 calls at the end. Cancelling
     * by this tag through OkHttpUtils therefore stops all pending tagged calls together but leaves
     * those three running.
     */
    public final static String TAG = "tag4http";

    /**
     * Joins HOST and an endpoint path by plain concatenation, adding no slash between them, so
     * HOST must end in a slash because paths such as "user/login" do not start with one. HOST is a
     * static final read from the system property once, when the class loads, so the property has
     * to be set before the first call into this class.
     */
    private static String apiUrl(String api) {
        // For example, "user/login" lands directly after the host's trailing slash; a host given
        // without that slash would run its last character straight into the path.
        return HOST + api;
    }

    /**
     * Only the email is sent, with no session fields, so this can run before any sign-in.
     */
    public static void sendEmailVerify(String email, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/sendEmailVerify"))
                .addHeader("Client", "App")
                .addParams("email", email)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Submits the address together with the code the user typed, under the field name
     * emailVerifyCode; like sendEmailVerify it needs no session.
     */
    public static void verifyEmail(String email, String code, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/verifyEmail"))
                .addHeader("Client", "App")
                .addParams("email", email)
                .addParams("emailVerifyCode", code)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * countryCode comes from the device's default locale region, for example "US" for an en_US
     * locale, and is an empty string when the locale names no region.
     */
    public static void login(String email, String password, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/login"))
                .addHeader("Client", "App")
                .addParams("email", email)
                .addParams("password", password)
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Each value is read with map.get under the exact key shown, so a misspelled or absent key
     * yields null for that field; nothing in this method replaces it. countryId arrives as a ready
     * string from the map, whereas countryCode is taken from the device locale at call time.
     */
    public static void signupWithEmail(Map<String, String> map, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/signupWithEmail"))
                .addHeader("Client", "App")
                .addParams("userName", map.get("userName"))
                .addParams("email", map.get("email"))
                .addParams("photoUrl", map.get("photoUrl"))
                .addParams("password", map.get("password"))
                .addParams("referCode", map.get("referCode"))
                .addParams("countryId", map.get("countryId"))
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the same fields as signupWithEmail plus fbId and fbToken, so the map must carry those
     * two keys alongside the usual ones.
     */
    public static void signupWithFacebook(Map<String, String> map, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/signupWithFacebook"))
                .addHeader("Client", "App")
                .addParams("fbId", map.get("fbId"))
                .addParams("fbToken", map.get("fbToken"))
                .addParams("userName", map.get("userName"))
                .addParams("email", map.get("email"))
                .addParams("photoUrl", map.get("photoUrl"))
                .addParams("password", map.get("password"))
                .addParams("referCode", map.get("referCode"))
                .addParams("countryId", map.get("countryId"))
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Logs in with the Facebook id and token plus the locale country code; no password and no
     * session fields are sent.
     */
    public static void loginWithFacebook(String fbId, String fbToken, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/loginWithFacebook"))
                .addHeader("Client", "App")
                .addParams("fbId", fbId)
                .addParams("fbToken", fbToken)
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Links the Facebook id and token to BaseApp.mUserId; unlike most session calls it sends the
     * user id but no session token.
     */
    public static void linkFacebook(String fbId, String fbToken, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/linkFacebook"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("fbId", fbId)
                .addParams("fbToken", fbToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The map supplies twId but no Twitter token or secret; those two are sent only by
     * loginWithTwitter and linkTwitter.
     */
    public static void signupWithTwitter(Map<String, String> map, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/signupWithTwitter"))
                .addHeader("Client", "App")
                .addParams("twId", map.get("twId"))
                .addParams("userName", map.get("userName"))
                .addParams("email", map.get("email"))
                .addParams("photoUrl", map.get("photoUrl"))
                .addParams("password", map.get("password"))
                .addParams("referCode", map.get("referCode"))
                .addParams("countryId", map.get("countryId"))
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The Twitter id, token and token secret go as three separate fields, followed by the locale
     * country code.
     */
    public static void loginWithTwitter(String twId, String twToken, String twTokenSecret, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/loginWithTwitter"))
                .addHeader("Client", "App")
                .addParams("twId", twId)
                .addParams("twToken", twToken)
                .addParams("twTokenSecret", twTokenSecret)
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the same three Twitter credentials as loginWithTwitter, tied to BaseApp.mUserId and
     * again without the session token.
     */
    public static void linkTwitter(String twId, String twToken, String twTokenSecret, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/linkTwitter"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("twId", twId)
                .addParams("twToken", twToken)
                .addParams("twTokenSecret", twTokenSecret)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the session user id and token plus a fixed device value of "1", the same value
     * pairToken sends, so both calls describe the device identically.
     */
    public static void logout(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/logout"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("device", "1")
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The old and new passwords travel side by side as form fields, next to the session user id
     * and token.
     */
    public static void changePassword(String passwordOld, String passwordNew, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/changePassword"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("passwordOld", passwordOld)
                .addParams("passwordNew", passwordNew)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Only the email is sent, so this works without a session.
     */
    public static void forgetPassword(String email, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/forgetPassword"))
                .addHeader("Client", "App")
                .addParams("email", email)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * A null photoUrl is sent as an empty string, and countryId is turned into its decimal text,
     * so 86 becomes "86". countryCode again comes from the device locale.
     */
    public static void updateApprovingUser(String userName, String photoUrl, int countryId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/updateApprovingUser"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("userName", userName)
                .addParams("photoUrl", photoUrl == null ? "" : photoUrl)
                .addParams("countryId", String.valueOf(countryId))
                .addParams("countryCode", Locale.getDefault().getCountry())
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Posts to user/updateUser despite the method name. notifyOn and taught are ints sent as
     * decimal text, so 1 becomes "1", and a null userName goes as an empty string.
     */
    public static void setUser(int userNotifyOn, int taught, String userName, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/updateUser"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("userName", userName == null ? "" : userName)
                .addParams("notifyOn", String.valueOf(userNotifyOn))
                .addParams("taught", String.valueOf(taught))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Fetches the signed-in user's own record using only the two session fields.
     */
    public static void getUserInfo(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getUserInfo"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Works like getUserInfo but names another user through targetId, while the session fields
     * still identify the caller.
     */
    public static void getUserDetail(int targetId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getUserDetail"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("targetId", String.valueOf(targetId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * page is sent as given and pageSize is always Params.PAGE_SIZE, so the caller only advances
     * the page number. Nothing here fixes whether the first page is numbered 0 or 1.
     */
    public static void getGlobalLeaders(int page, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getGlobalLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("page", String.valueOf(page))
                .addParams("pageSize", String.valueOf(Params.PAGE_SIZE))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Free-text search over the global board; unlike getGlobalLeaders it sends no page or
     * pageSize.
     */
    public static void searchGlobalLeaders(String search, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/searchGlobalLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("search", search)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Same form as searchGlobalLeaders, sent to the weekly endpoint.
     */
    public static void searchWeeklyLeaders(String search, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/searchWeeklyLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("search", search)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Same form as searchGlobalLeaders, sent to the friends endpoint.
     */
    public static void searchFriendLeaders(String search, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/searchFriendLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("search", search)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Weekly counterpart of getGlobalLeaders, using the same page and Params.PAGE_SIZE pairing.
     */
    public static void getWeeklyLeaders(int page, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getWeeklyLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("page", String.valueOf(page))
                .addParams("pageSize", String.valueOf(Params.PAGE_SIZE))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Friends counterpart of getGlobalLeaders, paged the same way.
     */
    public static void getFriendLeaders(int page, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getFriendLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("page", String.valueOf(page))
                .addParams("pageSize", String.valueOf(Params.PAGE_SIZE))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Board for a single event selected by eventId; it sends no paging fields.
     */
    public static void getGameLeaders(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getGameLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    public static void getEventLeaders(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getGameLeaders"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Asks for a rank within one event, identified by eventId, alongside the session fields.
     */
    public static void getGameRank(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getGameRank"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Session-only query with no further fields.
     */
    public static void getUserAssets(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/getUserAssets"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Creates an event in category "0". playerIds becomes a JSON array through Gson, so {3, 7}
     * gives "[3,7]" and an empty array gives "[]". Only eventImageUrl falls back to an empty
     * string when missing; every other map value passes through exactly as read.
     */
    public static void createEvent(Map<String, String> map, int playerIds[], ApiCallback callback) {
        // eventHostId repeats BaseApp.mUserId, so the host field always matches the signed-in user
        // making the request.
        OkHttpUtils.post()
                .url(apiUrl("event/createApprovingEvent"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventHostId", String.valueOf(BaseApp.mUserId))
                .addParams("eventName", map.get("eventName"))
                .addParams("eventHashtag", map.get("eventHashtag"))
                .addParams("eventPool", map.get("eventPool"))
                .addParams("eventOdd", map.get("eventOdd"))
                .addParams("eventDesc", map.get("eventDesc"))
                .addParams("eventImageUrl", map.get("eventImageUrl") == null ? "" : map.get("eventImageUrl"))
                .addParams("errorImageIdx", map.get("errorImageIdx"))
                .addParams("eventStartTime", map.get("eventStartTime"))
                .addParams("eventEndTime", map.get("eventEndTime"))
                .addParams("eventType", map.get("eventType"))
                .addParams("players", new Gson().toJson(playerIds))
                .addParams("eventCategory", "0")
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Posts to the same endpoint as createEvent but with eventCategory "1" and a matchId taken
     * from the map. It sends no eventStartTime or eventEndTime.
     */
    public static void createSoccer(Map<String, String> map, int playerIds[], ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/createApprovingEvent"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventHostId", String.valueOf(BaseApp.mUserId))
                .addParams("eventName", map.get("eventName"))
                .addParams("eventHashtag", map.get("eventHashtag"))
                .addParams("eventPool", map.get("eventPool"))
                .addParams("eventOdd", map.get("eventOdd"))
                .addParams("eventDesc", map.get("eventDesc"))
                .addParams("eventImageUrl", map.get("eventImageUrl") == null ? "" : map.get("eventImageUrl"))
                .addParams("errorImageIdx", map.get("errorImageIdx"))
                .addParams("eventType", map.get("eventType"))
                .addParams("players", new Gson().toJson(playerIds))
                .addParams("eventCategory", "1")
                .addParams("matchId", map.get("matchId"))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Edits the event named by eventId. eventPool, eventOdd and errorImageIdx are not among the
     * fields sent, and neither is eventHostId.
     */
    public static void updateEvent(int eventId, Map<String, String> map, int playerIds[], ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/updateApprovingEvent"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .addParams("eventName", map.get("eventName"))
                .addParams("eventHashtag", map.get("eventHashtag"))
                .addParams("eventDesc", map.get("eventDesc"))
                .addParams("eventImageUrl", map.get("eventImageUrl") == null ? "" : map.get("eventImageUrl"))
                .addParams("eventStartTime", map.get("eventStartTime"))
                .addParams("eventEndTime", map.get("eventEndTime"))
                .addParams("eventType", map.get("eventType"))
                .addParams("players", new Gson().toJson(playerIds))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Soccer counterpart of updateEvent on the same endpoint; it sends the same fields except
     * eventStartTime and eventEndTime.
     */
    public static void updateSoccer(int eventId, Map<String, String> map, int playerIds[], ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/updateApprovingEvent"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .addParams("eventName", map.get("eventName"))
                .addParams("eventHashtag", map.get("eventHashtag"))
                .addParams("eventDesc", map.get("eventDesc"))
                .addParams("eventImageUrl", map.get("eventImageUrl") == null ? "" : map.get("eventImageUrl"))
                .addParams("eventType", map.get("eventType"))
                .addParams("players", new Gson().toJson(playerIds))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * eventCategory is sent as given; createEvent and createSoccer send "0" and "1" under this
     * same field name.
     */
    public static void getEventList(int eventCategory, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/getEventList"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventCategory", String.valueOf(eventCategory))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Loads one event by eventId along with the session fields.
     */
    public static void getEventInfo(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/getEventInfo"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * String.valueOf(double) always writes a decimal part and switches to exponent form from ten
     * million upward. So 100 is sent as "100.0" and 12000000 as "1.2E7".
     */
    public static void fundEvent(int eventId, double fundValue, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/fundEvent"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .addParams("fundValue", String.valueOf(fundValue))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The search text goes under searchTerm, with no paging fields.
     */
    public static void searchEvents(String searchTerm, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("event/searchEvents"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("searchTerm", searchTerm)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Joins by eventId, whereas the game and play calls further down identify a game by gameId.
     */
    public static void joinGame(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("game/joinGame"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Loads one game by gameId along with the session fields.
     */
    public static void getGameInfo(int gameId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("game/getGameInfo"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("gameId", String.valueOf(gameId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * One of the few GET requests. It sends no session fields and adds Cache-Control: no-cache, so
     * a cached copy is not reused for live market data.
     */
    public static void getCurrMarket(ApiCallback callback) {
        OkHttpUtils.get()
                .url(apiUrl("market/getCurrMarket"))
                .addHeader("Client", "App")
                .addHeader("Cache-Control", "no-cache")
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Posts with no form fields and no session at all.
     */
    public static void getCountryList(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("country/getCountryList"))
                .addHeader("Client", "App")
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends no session fields, only the symbol, with Cache-Control: no-cache.
     */
    public static void getCurrentIndex(String symbol, ApiCallback callback) {
        // TextUtils.isEmpty is true for both null and "". In those cases no request is made and
        // the callback is never invoked, so a caller must not wait on it.
        if (!TextUtils.isEmpty(symbol)) {
            OkHttpUtils.post()
                    .url(apiUrl("index/getCurrent"))
                    .addHeader("Client", "App")
                    .addHeader("Cache-Control", "no-cache")
                    .addParams("symbol", symbol)
                    .tag(TAG)
                    .build()
                    .execute(callback);
        }
    }

    /**
     * Uses the same guard and headers as getCurrentIndex, so an empty or null symbol likewise
     * leaves the callback uncalled.
     */
    public static void getHistoryIndex(String symbol, ApiCallback callback) {
        if (!TextUtils.isEmpty(symbol)) {
            OkHttpUtils.post()
                    .url(apiUrl("index/getHistory"))
                    .addHeader("Client", "App")
                    .addHeader("Cache-Control", "no-cache")
                    .addParams("symbol", symbol)
                    .tag(TAG)
                    .build()
                    .execute(callback);
        }
    }

    /**
     * Starts a play. isCall becomes "1" for true and "0" for false, and a null symbol goes as an
     * empty string. The two doubles are rendered by String.valueOf, so a startPrice of 1234.5
     * becomes "1234.5". multiplier goes as decimal text.
     */
    public static void beginPlay(int gameId, String symbol, double startPrice, boolean isCall,
                                 double marketParam, int multiplier, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("play/begin"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("gameId", String.valueOf(gameId))
                .addParams("symbol", symbol == null ? "" : symbol)
                .addParams("startPrice", String.valueOf(startPrice))
                .addParams("isCall", isCall ? "1" : "0")
                .addParams("marketParam", String.valueOf(marketParam))
                .addParams("multiplier", String.valueOf(multiplier))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Ends the play identified by playId, a separate field from the gameId that beginPlay sends.
     */
    public static void finishPlay(int playId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("play/finish"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("playId", String.valueOf(playId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * nowTime is the device's current time at call time, formatted with DateTimeUtil.sdf; no
     * explicit date range is sent.
     */
    public static void getPlayToday(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("play/getPlayToday"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("nowTime", DateTimeUtil.sdf.format(new Date()))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the same nowTime field as getPlayToday, to the yesterday endpoint.
     */
    public static void getPlayYesterday(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("play/getPlayYesterday"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("nowTime", DateTimeUtil.sdf.format(new Date()))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the same nowTime field again, to the 2-days-ago endpoint.
     */
    public static void getPlay2DaysAgo(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("play/getPlay2DaysAgo"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("nowTime", DateTimeUtil.sdf.format(new Date()))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the session fields only, with no nowTime, unlike the three calls above.
     */
    public static void getHostHistory(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("play/getHostHistory"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Soccer match list, requested with the session fields alone.
     */
    public static void getMatches(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("soccer/getMatches"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The soccerId argument is sent under the field name matchId, as in the three soccer calls
     * that follow.
     */
    public static void getTimeline(int soccerId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("soccer/getTimeline"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("matchId", String.valueOf(soccerId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The endpoint path is spelled soccer/getTimediff, with a lowercase d.
     */
    public static void getTimeDiff(int soccerId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("soccer/getTimediff"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("matchId", String.valueOf(soccerId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends soccerId as matchId to the situation endpoint.
     */
    public static void getSituation(int soccerId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("soccer/getSituation"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("matchId", String.valueOf(soccerId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends soccerId as matchId to the details endpoint.
     */
    public static void getDetails(int soccerId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("soccer/getDetails"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("matchId", String.valueOf(soccerId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Posts under plays/begin, with an s, whereas index plays use play/begin. The boolean isCall
     * is sent as isHome, "1" or "0". time goes as playTime in decimal text, in whatever unit the
     * caller passes.
     */
    public static void beginPlaySoccer(int gameId, long time, boolean isCall, int multiplier, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("plays/begin"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("gameId", String.valueOf(gameId))
                .addParams("playTime", String.valueOf(time))
                .addParams("isHome", isCall ? "1" : "0")
                .addParams("multiplier", String.valueOf(multiplier))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Counterpart to beginPlaySoccer on plays/finish; endTime is sent under the name stopTime.
     */
    public static void finishPlaySoccer(int playId, long endTime, ApiCallback callback){
        OkHttpUtils.post()
                .url(apiUrl("plays/finish"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("playId", String.valueOf(playId))
                .addParams("stopTime", String.valueOf(endTime))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Forwards purchaseData and dataSignature exactly as given, without examining either of them
     * here.
     */
    public static void pay(String purchaseData, String dataSignature, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("trade/pay"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("purchaseData", purchaseData)
                .addParams("dataSignature", dataSignature)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Posts only the session fields to trade/payMul2; buyMul3 and buyMul4 differ only in the
     * number at the end of the endpoint.
     */
    public static void buyMul2(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("trade/payMul2"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    public static void buyMul3(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("trade/payMul3"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    public static void buyMul4(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("trade/payMul4"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The friend is sent as targetId, and the request adds Cache-Control: no-cache, whereas
     * unFriend sends the same kind of id under friendId.
     */
    public static void addFriend(int friendId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("friend/add"))
                .addHeader("Client", "App")
                .addHeader("Cache-Control", "no-cache")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("targetId", String.valueOf(friendId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the id as friendId, not targetId as addFriend and getFriendInfo do.
     */
    public static void unFriend(int friendId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("friend/unfriend"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("friendId", String.valueOf(friendId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the id as targetId, matching addFriend.
     */
    public static void getFriendInfo(int friendId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("friend/getFriendInfo"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("targetId", String.valueOf(friendId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Opens an event's chat by eventId, while sendMessage, readMessage and the push settings take
     * a groupId instead.
     */
    public static void openChat(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/openChat"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Opens a one-to-one chat with another user, named by targetId.
     */
    public static void openPrivateChat(int targetId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/openPrivateChat"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("targetId", String.valueOf(targetId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * The current user is sent twice, as userId and as senderId. A null imgUrl goes as an empty
     * string, while content is passed through unchanged.
     */
    public static void sendMessage(int groupId, String content, String imgUrl, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/sendMessage"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("groupId", String.valueOf(groupId))
                .addParams("senderId", String.valueOf(BaseApp.mUserId))
                .addParams("content", content)
                .addParams("imageUrl", imgUrl == null ? "" : imgUrl)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Marks messages in a group using groupId and the session fields.
     */
    public static void readMessage(int groupId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/readMessage"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("groupId", String.valueOf(groupId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Unread count keyed by eventId, whereas getPrivateUnreadCount is keyed by targetId.
     */
    public static void getUnreadCount(int eventId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/getUnreadCount"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("eventId", String.valueOf(eventId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Private unread count for the conversation with targetId.
     */
    public static void getPrivateUnreadCount(int targetId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/getPrivateUnreadCount"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("targetId", String.valueOf(targetId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Reads the push setting for one groupId.
     */
    public static void getPushNotif(int groupId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/getPushNotif"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("groupId", String.valueOf(groupId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * pushNotif is an int sent as decimal text, for the same groupId that getPushNotif reads.
     */
    public static void setPushNotif(int groupId, int pushNotif, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("chat/setPushNotif"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("groupId", String.valueOf(groupId))
                .addParams("pushNotif", String.valueOf(pushNotif))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Session-only request for the notification list.
     */
    public static void getNotifyList(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("notify/getNotifyList"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Removes one notification, named by notifId.
     */
    public static void deleteNotify(int notifId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("notify/delete"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("notifId", String.valueOf(notifId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends notifId in the same form as deleteNotify, to the consume endpoint.
     */
    public static void consumeNotify(int notifId, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("notify/consume"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("notifId", String.valueOf(notifId))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Sends the session fields only and carries no notifId.
     */
    public static void clearNotify(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("notify/clear"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Posts to notify/getUnreadCount, a different path from the chat unread counts above.
     */
    public static void getNotifyUnread(ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("notify/getUnreadCount"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Two tokens travel here: the session token goes under "token" and the token argument under
     * "android". Both go with device "1", as in logout.
     */
    public static void pairToken(String token, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("firebase/pairToken"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(BaseApp.mUserId))
                .addParams("token", BaseApp.mToken)
                .addParams("device", "1")
                .addParams("android", token)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Multipart upload with the file in a part named "image", labelled with file.getName(). A null
     * file throws NullPointerException here, before any request is built. No session fields are
     * sent.
     */
    public static void upload(File file, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("upload/image"))
                .addHeader("Client", "App")
                .addFile("image", file.getName(), file)
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * Takes the user id and token as arguments instead of reading BaseApp, and sends a null token
     * as an empty string. It adds the same nowTime field as the play history calls.
     */
    public static void launch(int userId, String token, ApiCallback callback) {
        OkHttpUtils.post()
                .url(apiUrl("user/launch"))
                .addHeader("Client", "App")
                .addParams("userId", String.valueOf(userId))
                .addParams("token", token == null ? "" : token)
                .addParams("nowTime", DateTimeUtil.sdf.format(new Date()))
                .tag(TAG)
                .build()
                .execute(callback);
    }

    /**
     * A GET that carries the session in UserId and Token headers rather than in form fields.
     * Unlike the calls above, it has no TAG.
     */
    public static void getGameList(ApiCallback callBack) {
        OkHttpUtils.get()
                .url(apiUrl("game/cq9"))
                .addHeader("Content-Type", "application/json")
                .addHeader("UserId", String.valueOf(BaseApp.mUserId))
                .addHeader("Token", BaseApp.mToken)
                .addHeader("Client", "App")
                .build()
                .execute(callBack);
    }

    /**
     * gameCode is appended to the path by plain concatenation, so "ABC" gives game/cq9/ABC; the
     * code must already be a valid path segment. It uses the same header-based session as
     * getGameList.
     */
    public static void getWebView(String gameCode, ApiCallback callBack) {
        OkHttpUtils.get()
                .url(apiUrl("game/cq9/" + gameCode))
                .addHeader("Content-Type", "application/json")
                .addHeader("UserId", String.valueOf(BaseApp.mUserId))
                .addHeader("Token", BaseApp.mToken)
                .addHeader("Client", "App")
                .build()
                .execute(callBack);
    }

    /**
     * POST to game/cq9/logout with the same header-based session as the two GETs above. It sends
     * no form fields and no TAG.
     */
    public static void logoutCq9(ApiCallback callBack){
        OkHttpUtils.post()
                .url(apiUrl("game/cq9/logout"))
                .addHeader("Content-Type", "application/json")
                .addHeader("UserId", String.valueOf(BaseApp.mUserId))
                .addHeader("Token", BaseApp.mToken)
                .addHeader("Client", "App")
                .build()
                .execute(callBack);
    }
}
