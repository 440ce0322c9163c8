// Stand-in for the app's own game server (see GameServer): one handler for every path that
// api/ApiManager.java calls, working on the in-memory State.
package stubserver;

import com.google.gson.JsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.GameServer.Req;
import stubserver.State.Event;
import stubserver.State.Game;
import stubserver.State.Group;
import stubserver.State.Msg;
import stubserver.State.Notif;
import stubserver.State.Play;
import stubserver.State.User;

/**
 * Rules the contract leaves open (the codes 601-605 follow the callers' branches):
 * - Review: the stand-in has no reviewer and applies everything at once; the status only picks the
 *   app's message. Creating a public event (eventType 0) answers 200 ("submitted", it needed
 *   review; the host gets a type-12 notice); a friends or private event answers 201 ("created").
 *   Updating a public event's name, hashtag, description or image answers 201 ("info submitted"),
 *   any other update 200. updateApprovingUser answers 201 when the name changes, else 200.
 * - Money: a new user has 100000. Creating or funding an event takes the pool from the payer's
 *   netWorth. A round's net is paid from the pool (a loss goes into it); a pool at or below 0 is
 *   bankrupt and kept below 0.
 * - Stock round: start and end prices come from the stand-in's index (Feed.price) at begin and at
 *   finish (at most 90 s after begin); gl = (end - start) x rate x multiplier, rate = the market's
 *   marketParam; a call wins when gl >= 0; net = win ? |gl| x (odd - fee) : -|gl|; fee 0.01, odd
 *   the event's. playStatus 1 when finished before 88 s (2 s allowance for the trip), else 2.
 * - Soccer round: d = (marks of the chosen side - marks of the other side) of the feed events
 *   between begin and finish (at most 90 s); net = d x 100 x multiplier, times (odd - fee) when
 *   d >= 0.
 * - A multiplier of 2-4 uses up one mul2/3/4 tool at begin. Rounds need the event started and not
 *   finished; a round left open for over 120 s is settled at its 90 s mark.
 * - Visibility: public events to all; friends events to the host, invitees and the host's friends;
 *   private events to the host and invitees (players).
 *   An update with an empty or no players list keeps the invitees: the app re-sends only those
 *   picked on that edit.
 * - Friends: add sends an invite (type-1 notice); adding back makes friends (type-5 notice to the
 *   first one). friend/getFriendInfo answers the user plus "relation": 3 friends, 1 the target has
 *   invited the caller (who may accept), else 9. getFriendLeaders lists the caller's friends only.
 * - Weekly figures count rounds finished since Monday 00:00 UTC. Trade history days are the app's
 *   own days: its time-zone offset is taken from nowTime (rounded to 15 minutes).
 * - No request makes a round on an earlier day: tests move finished rounds back a day or more
 *   with GameServer.backdateRounds.
 * - Reading the notice list marks it read. Opening or reading a chat marks it read for the caller.
 * - Maintenance (GameServer.maintenance, set by tests): user/launch answers 503 while it is on.
 * - The stand-in Twitter has one account; GameServer.unlinkTwitter frees its id (as if its user had
 *   unlinked it), so that loginWithTwitter answers 602 for it again.
 * - Launch: "adhoc" holds one banner (image and link). While the weekly board has a top 3 (at
 *   least three users), launchInfo's cutoffDate is the end of this week (next Monday 00:00 UTC,
 *   when weekly figures restart) and giftName names this week's gift; otherwise both are "".
 * - Regular event: each week has one public stock event with regular 1, hosted by the official
 *   host id 129 (named "Bull Bear", not an account), running Monday 00:00 UTC to the next Monday;
 *   it is made when that week's first event list or search is asked for.
 * - Special (bankruptcy-exempt) events and set pools come from the operators, not from a request:
 *   GameServer.setEventPool stands in for them.
 * - Notice types sent (Params.NOTIFY_*): 1 friended you, 5 approved friend, 10 a sign-up with your
 *   refer code, 12 content approved; 3 event top: once an event has finished, the first of its
 *   board gets one (made when a notice list or unread count is next asked for); 13 company refer:
 *   a sign-up with the company refer code COMPANY_REFER gets one offer from COMPANY_NAME, which
 *   notify/consume redeems once.
 */
final class Api {
    static final class Reply {
        final int status;
        final Object data;

        Reply(int status, Object data) {
            this.status = status;
            this.data = data;
        }
    }

    interface Handler {
        Reply run(Req q, User u);
    }

    static final double START_WORTH = 100000, FEE = 0.01, SOCCER_RATE = 100, ENTER_LIMIT = 0.2;
    static final double[] PRICE_MUL = {0.01, 0.04, 0.09};
    static final int[] MIN_PRICE_MUL = {1500, 2250, 3000};
    static final int MAX_TOOL = 8, ROUND_MS = 90000;
    static final int OFFICIAL_HOST = 129;
    static final String GIFT = "a Bull Bear cap";
    static final String[][] PACKS = {{"worth_70k", "70000"}, {"worth_270k", "270000"}, {"worth_540k", "540000"}};
    static final String COMPANY_REFER = "PARTNER1", COMPANY_NAME = "Partner Coffee";

    final GameServer server;
    final State state = new State();
    final Feed feed;
    boolean maintenance;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> open = new HashMap<>();
    private final Map<String, Handler> session = new HashMap<>();
    /** Finished events whose type-3 notice is made. */
    private final Set<Integer> topNoticed = new HashSet<>();

    Api(GameServer server) {
        this.server = server;
        feed = new Feed(System.currentTimeMillis() / 1000);

        // Paths that need no session (or check it themselves).
        open.put("user/sendEmailVerify", (q, u) -> sendEmailVerify(q));
        open.put("user/verifyEmail", (q, u) -> verifyEmail(q));
        open.put("user/login", (q, u) -> login(q));
        open.put("user/signupWithEmail", (q, u) -> signup(q, 0));
        open.put("user/signupWithFacebook", (q, u) -> signup(q, 1));
        open.put("user/signupWithTwitter", (q, u) -> signup(q, 2));
        open.put("user/loginWithFacebook", (q, u) -> loginWith(q, 1));
        open.put("user/loginWithTwitter", (q, u) -> loginWith(q, 2));
        open.put("user/linkFacebook", (q, u) -> link(q, 1));
        open.put("user/linkTwitter", (q, u) -> link(q, 2));
        open.put("user/forgetPassword", (q, u) -> forgetPassword(q));
        open.put("user/launch", (q, u) -> launch(q));
        open.put("market/getCurrMarket", (q, u) -> ok(Feed.marketJson(Feed.currentMarket(now() / 1000))));
        open.put("index/getCurrent", (q, u) -> index(q, false));
        open.put("index/getHistory", (q, u) -> index(q, true));
        open.put("country/getCountryList", (q, u) -> ok(Feed.countries(base())));
        open.put("upload/image", (q, u) -> upload(q));
        open.put("game/cq9", (q, u) -> cq9(q, null));
        open.put("game/cq9/logout", (q, u) -> cq9(q, "logout"));

        // Paths that need userId + token.
        session.put("user/logout", this::logout);
        session.put("user/changePassword", this::changePassword);
        session.put("user/updateApprovingUser", this::updateApprovingUser);
        session.put("user/updateUser", this::updateUser);
        session.put("user/getUserInfo", (q, u) -> ok(userJson(u, null, true)));
        session.put("user/getUserDetail", this::getUserDetail);
        session.put("user/getGlobalLeaders", (q, u) -> leaders(q, u, 0, false));
        session.put("user/getWeeklyLeaders", (q, u) -> leaders(q, u, 1, false));
        session.put("user/getFriendLeaders", (q, u) -> leaders(q, u, 2, false));
        session.put("user/searchGlobalLeaders", (q, u) -> leaders(q, u, 0, true));
        session.put("user/searchWeeklyLeaders", (q, u) -> leaders(q, u, 1, true));
        session.put("user/searchFriendLeaders", (q, u) -> leaders(q, u, 2, true));
        session.put("user/getGameLeaders", this::gameLeaders);
        session.put("user/getGameRank", this::gameRank);
        session.put("user/getUserAssets", (q, u) -> ok(u.netWorth));
        session.put("event/createApprovingEvent", this::createEvent);
        session.put("event/updateApprovingEvent", this::updateEvent);
        session.put("event/getEventList", this::eventList);
        session.put("event/getEventInfo", this::eventInfo);
        session.put("event/fundEvent", this::fundEvent);
        session.put("event/searchEvents", this::searchEvents);
        session.put("game/joinGame", this::joinGame);
        session.put("game/getGameInfo", this::gameInfo);
        session.put("play/begin", (q, u) -> begin(q, u, false));
        session.put("play/finish", (q, u) -> finish(q, u, false));
        session.put("plays/begin", (q, u) -> begin(q, u, true));
        session.put("plays/finish", (q, u) -> finish(q, u, true));
        session.put("play/getPlayToday", (q, u) -> history(q, u, 0));
        session.put("play/getPlayYesterday", (q, u) -> history(q, u, 1));
        session.put("play/getPlay2DaysAgo", (q, u) -> history(q, u, 2));
        session.put("play/getHostHistory", this::hostHistory);
        session.put("soccer/getMatches", this::matches);
        session.put("soccer/getTimeline", (q, u) -> soccer(q, 0));
        session.put("soccer/getTimediff", (q, u) -> soccer(q, 1));
        session.put("soccer/getSituation", (q, u) -> soccer(q, 2));
        session.put("soccer/getDetails", (q, u) -> soccer(q, 3));
        session.put("trade/pay", this::pay);
        session.put("trade/payMul2", (q, u) -> payMul(u, 2));
        session.put("trade/payMul3", (q, u) -> payMul(u, 3));
        session.put("trade/payMul4", (q, u) -> payMul(u, 4));
        session.put("friend/add", this::addFriend);
        session.put("friend/unfriend", this::unfriend);
        session.put("friend/getFriendInfo", this::friendInfo);
        session.put("chat/openChat", this::openChat);
        session.put("chat/openPrivateChat", this::openPrivateChat);
        session.put("chat/sendMessage", this::sendMessage);
        session.put("chat/readMessage", this::readMessage);
        session.put("chat/getUnreadCount", (q, u) -> unread(q, u, false));
        session.put("chat/getPrivateUnreadCount", (q, u) -> unread(q, u, true));
        session.put("chat/getPushNotif", this::getPush);
        session.put("chat/setPushNotif", this::setPush);
        session.put("notify/getNotifyList", this::notifyList);
        session.put("notify/delete", this::notifyDelete);
        session.put("notify/consume", this::notifyConsume);
        session.put("notify/clear", this::notifyClear);
        session.put("notify/getUnreadCount", this::notifyUnread);
        session.put("firebase/pairToken", this::pairToken);
    }

    Reply call(Req q) {
        Handler h = open.get(q.path);
        if (h != null) return h.run(q, null);
        if (q.path.startsWith("game/cq9/")) return cq9(q, q.path.substring("game/cq9/".length()));
        h = session.get(q.path);
        if (h == null) return err(404, "no such path: " + q.path);
        User u = auth(q.i("userId"), q.s("token"));
        if (u == null) return err(401, "Session expired, please log in again");
        return h.run(q, u);
    }

    // ---- helpers ----

    static long now() {
        return System.currentTimeMillis();
    }

    String base() {
        return server.url();
    }

    static Reply ok(Object data) {
        return new Reply(200, data);
    }

    static Reply err(int status, String message) {
        return new Reply(status, message);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    User auth(Integer userId, String token) {
        User u = userId == null ? null : state.users.get(userId);
        return u != null && token != null && !token.isEmpty() && u.tokens.contains(token) ? u : null;
    }

    String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        u.tokens.add(sb.toString());
        return sb.toString();
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Monday 00:00 UTC of this week. */
    static long weekStart(long now) {
        long day = now / 86400000L;
        return (day - (day + 3) % 7) * 86400000L;
    }

    /** {profit, gain, loss} of the rounds finished this week. */
    double[] weekly(User u) {
        double[] w = new double[3];
        long from = weekStart(now());
        for (Play p : state.plays.values())
            if (p.userId == u.userId && p.status != 0 && p.endAt >= from) {
                w[0] += p.net;
                if (p.net > 0) w[1] += p.net;
                else w[2] += p.net;
            }
        w[0] = round2(w[0]);
        w[1] = round2(w[1]);
        w[2] = round2(w[2]);
        return w;
    }

    static int rankOf(double mine, List<Double> all) {
        int above = 0;
        for (double v : all)
            if (v > mine) above++;
        return above + 1;
    }

    /** The whole user; token only on login and signup; email only for the user. */
    Map<String, Object> userJson(User u, String token, boolean self) {
        List<Double> worths = new ArrayList<>(), weeks = new ArrayList<>(), friendWorths = new ArrayList<>();
        for (User x : state.users.values()) {
            worths.add(x.netWorth);
            weeks.add(weekly(x)[0]);
        }
        friendWorths.add(u.netWorth);
        for (User f : state.friendsOf(u.userId)) friendWorths.add(f.netWorth);
        double[] w = weekly(u);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("userId", u.userId);
        if (token != null) o.put("token", token);
        o.put("fbId", u.fbId);
        o.put("twId", u.twId);
        o.put("twName", u.twName);
        o.put("userName", u.userName);
        o.put("photoUrl", u.photoUrl);
        o.put("email", self ? u.email : "");
        o.put("taught", u.taught);
        o.put("netWorth", round2(u.netWorth));
        o.put("createOn", State.utc(u.createOn));
        o.put("updateOn", State.utc(u.updateOn));
        o.put("mul2", u.mul2);
        o.put("mul3", u.mul3);
        o.put("mul4", u.mul4);
        o.put("userNotifyOn", u.notifyOn);
        o.put("countryId", u.countryId);
        o.put("countryFlag", Feed.flagUrl(base(), u.countryId));
        o.put("referCode", u.referCode);
        o.put("referrerId", u.referrerId);
        o.put("globalRank", rankOf(u.netWorth, worths));
        o.put("globalTotal", worths.size());
        o.put("friendRank", rankOf(u.netWorth, friendWorths));
        o.put("friendTotal", friendWorths.size());
        o.put("weeklyRank", rankOf(w[0], weeks));
        o.put("weeklyTotal", weeks.size());
        o.put("weeklyProfit", w[0]);
        o.put("weeklyGain", w[1]);
        o.put("weeklyLoss", w[2]);
        return o;
    }

    Map<String, Object> leaderJson(User u, double eventPool, double gameScore, int rank) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("userId", u.userId);
        o.put("userName", u.userName);
        o.put("photoUrl", u.photoUrl);
        o.put("countryFlag", Feed.flagUrl(base(), u.countryId));
        o.put("netWorth", round2(u.netWorth));
        o.put("eventPool", round2(eventPool));
        o.put("gameScore", round2(gameScore));
        o.put("mul2", u.mul2);
        o.put("mul3", u.mul3);
        o.put("mul4", u.mul4);
        o.put("rank", rank);
        return o;
    }

    // ---- sign-up, login, account ----

    Reply sendEmailVerify(Req q) {
        String email = q.s("email").trim().toLowerCase();
        if (!validEmail(email)) return err(602, "This email address is not valid");
        if (state.userByEmail(email) != null) return err(601, "This email is already registered");
        String code = String.valueOf(100000 + random.nextInt(900000));
        state.verifyCodes.put(email, code);
        state.mailbox.put(email, code);
        return ok("A verification code was sent to " + email);
    }

    Reply verifyEmail(Req q) {
        String email = q.s("email").trim().toLowerCase();
        String code = state.verifyCodes.get(email);
        if (code == null || !code.equals(q.s("emailVerifyCode").trim())) return err(605, "Wrong verification code");
        state.verified.add(email);
        return ok("verified");
    }

    /** kind 0 email, 1 Facebook, 2 Twitter. */
    Reply signup(Req q, int kind) {
        String email = q.s("email").trim().toLowerCase();
        String name = q.s("userName").trim();
        String password = q.s("password");
        String fbId = q.s("fbId").trim(), twId = q.s("twId").trim();
        if (name.isEmpty()) return err(400, "user name required");
        if (kind == 0) {
            if (!validEmail(email)) return err(400, "email not valid");
            if (state.userByEmail(email) != null) return err(601, "This email is already registered");
            if (!state.verified.contains(email)) return err(602, "This email is not verified yet");
            if (password.length() < 6 || password.length() > 10) return err(400, "password must have 6-10 characters");
            if (state.userByName(name) != null) return err(603, "This user name is taken");
        } else {
            String id = kind == 1 ? fbId : twId;
            if (id.isEmpty()) return err(400, kind == 1 ? "fbId required" : "twId required");
            for (User x : state.users.values())
                if (id.equals(kind == 1 ? x.fbId : x.twId)) return err(601, "This account is already signed up");
            if (!email.isEmpty() && state.userByEmail(email) != null) return err(603, "This email is already registered");
        }
        User referrer = null;
        String refer = q.s("referCode").trim();
        boolean company = refer.equalsIgnoreCase(COMPANY_REFER);
        if (!refer.isEmpty() && !company) {
            for (User x : state.users.values())
                if (x.referCode.equalsIgnoreCase(refer)) referrer = x;
            if (referrer == null) return err(604, "Unknown refer code");
        }
        long now = now();
        User u = new User();
        u.userId = state.nextUser++;
        u.email = email;
        u.password = password;
        u.userName = name;
        u.photoUrl = q.s("photoUrl").trim();
        u.fbId = kind == 1 ? fbId : "";
        u.twId = kind == 2 ? twId : "";
        u.netWorth = START_WORTH;
        u.createOn = u.updateOn = now;
        u.referCode = "R" + u.userId;
        Integer countryId = q.i("countryId");
        String[] country = countryId != null ? Feed.country(countryId) : null;
        if (country == null) country = Feed.countryByCode(q.s("countryCode").trim());
        u.countryId = country == null ? 0 : Integer.parseInt(country[0]);
        if (referrer != null) {
            u.referrerId = referrer.userId;
            state.notify(referrer.userId, 10, u.userId, 0, "New friend joined", "Your refer code brought in the sign-up", now);
        }
        state.users.put(u.userId, u);
        if (company)
            state.notify(u.userId, 13, 0, 0, "Welcome offer", "A welcome gift from our partner.", now).companyName = COMPANY_NAME;
        return ok(userJson(u, newToken(u), true));
    }

    Reply login(Req q) {
        User u = state.userByEmail(q.s("email").trim());
        if (u == null || u.password.isEmpty() || !u.password.equals(q.s("password")))
            return err(601, "Wrong email or password");
        return ok(userJson(u, newToken(u), true));
    }

    Reply loginWith(Req q, int kind) {
        String id = q.s(kind == 1 ? "fbId" : "twId").trim();
        if (id.isEmpty()) return err(400, "id required");
        if (q.s(kind == 1 ? "fbToken" : "twToken").trim().isEmpty()) return err(601, "The sign-in was refused");
        for (User u : state.users.values())
            if (id.equals(kind == 1 ? u.fbId : u.twId)) return ok(userJson(u, newToken(u), true));
        return err(602, "No account yet, please sign up");
    }

    Reply link(Req q, int kind) {
        Integer userId = q.i("userId");
        User u = userId == null ? null : state.users.get(userId);
        if (u == null) return err(602, "No such user");
        String id = q.s(kind == 1 ? "fbId" : "twId").trim();
        if (id.isEmpty()) return err(400, "id required");
        for (User x : state.users.values())
            if (x != u && id.equals(kind == 1 ? x.fbId : x.twId)) return err(601, "This account is linked to another user");
        if (kind == 1) u.fbId = id;
        else u.twId = id;
        u.updateOn = now();
        return ok(userJson(u, null, true));
    }

    Reply forgetPassword(Req q) {
        String email = q.s("email").trim().toLowerCase();
        User u = state.userByEmail(email);
        if (u == null) return err(601, "No account with this email");
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        u.password = sb.toString();
        state.mailbox.put(email, u.password);
        return ok("A new password was sent to " + email);
    }

    Reply logout(Req q, User u) {
        u.tokens.remove(q.s("token"));
        return ok("logged out");
    }

    Reply changePassword(Req q, User u) {
        if (!u.password.equals(q.s("passwordOld"))) return err(601, "The old password is wrong");
        String p = q.s("passwordNew");
        if (p.length() < 6 || p.length() > 10) return err(400, "password must have 6-10 characters");
        u.password = p;
        u.updateOn = now();
        return ok("password changed");
    }

    Reply updateApprovingUser(Req q, User u) {
        String name = q.s("userName");
        if (name.trim().isEmpty()) return err(400, "user name required");
        User other = state.userByName(name);
        if (other != null && other != u) return err(601, "This user name is taken");
        Integer countryId = q.i("countryId");
        if (countryId != null && countryId != 0) {
            if (Feed.country(countryId) == null) return err(602, "Unknown country");
            u.countryId = countryId;
        }
        String photo = q.s("photoUrl").trim();
        if (!photo.isEmpty()) u.photoUrl = photo;
        long now = now();
        u.updateOn = now;
        if (!name.equals(u.userName)) {
            u.userName = name;
            state.notify(u.userId, 12, 0, 0, "Name approved", "Your new user name was approved.", now);
            return new Reply(201, userJson(u, null, true));
        }
        return ok(userJson(u, null, true));
    }

    /** notifyOn 0/1; taught -1 leaves it; userName is not changed here (names go through review). */
    Reply updateUser(Req q, User u) {
        Integer notifyOn = q.i("notifyOn"), taught = q.i("taught");
        if (notifyOn != null) u.notifyOn = notifyOn == 0 ? 0 : 1;
        if (taught != null && taught != -1) u.taught = taught;
        u.updateOn = now();
        return ok(userJson(u, null, true));
    }

    Reply getUserDetail(Req q, User u) {
        Integer target = q.i("targetId");
        User t = target == null ? u : state.users.get(target);
        if (t == null) return err(601, "No such user");
        return ok(userJson(t, null, t == u));
    }

    Reply launch(Req q) {
        if (maintenance) return err(503, "The server is under maintenance, please try again later");
        User u = auth(q.i("userId"), q.s("token"));
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> info = new LinkedHashMap<>();
        for (int n = 2; n <= 4; n++) info.put("priceMul" + n, PRICE_MUL[n - 2]);
        for (int n = 2; n <= 4; n++) info.put("minPriceMul" + n, MIN_PRICE_MUL[n - 2]);
        info.put("maxNumTool", MAX_TOOL);
        info.put("playEnterLimit", ENTER_LIMIT);
        boolean top3 = state.users.size() >= 3;
        info.put("cutoffDate", top3 ? State.utc(weekStart(now()) + 7 * 86400000L) : "");
        info.put("giftName", top3 ? GIFT : "");
        data.put("launchInfo", info);
        if (u != null) data.put("user", userJson(u, null, true));
        data.put("adhoc", Collections.singletonList(map("imageUrl", base() + "img/adhoc.png", "link", base())));
        data.put("partners", Collections.singletonList(map("imageUrl", base() + "img/partner.png", "link", base())));
        data.put("sponsors", Collections.singletonList(map("imageUrl", base() + "img/sponsor.png", "link", base())));
        return new Reply(u == null ? 401 : 200, data);
    }

    // ---- leaders ----

    /** board 0 global (netWorth), 1 weekly (weekly profit as gameScore), 2 friends (netWorth). */
    Reply leaders(Req q, User u, int board, boolean search) {
        List<User> pool = board == 2 ? state.friendsOf(u.userId) : new ArrayList<>(state.users.values());
        final Map<Integer, Double> score = new HashMap<>();
        for (User x : pool) score.put(x.userId, board == 1 ? weekly(x)[0] : x.netWorth);
        Collections.sort(pool, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int c = Double.compare(score.get(b.userId), score.get(a.userId));
                return c != 0 ? c : a.userId - b.userId;
            }
        });
        List<Object> rows = new ArrayList<>();
        String term = q.s("search").trim().toLowerCase();
        int page = q.i("page") == null ? 0 : Math.max(0, q.i("page"));
        int size = q.i("pageSize") == null ? 100 : Math.max(1, q.i("pageSize"));
        int rank = 0;
        for (int i = 0; i < pool.size(); i++) {
            User x = pool.get(i);
            if (i == 0 || !score.get(x.userId).equals(score.get(pool.get(i - 1).userId))) rank = i + 1;
            if (search ? !term.isEmpty() && x.userName.toLowerCase().contains(term) : i >= page * size && i < (page + 1) * size)
                rows.add(leaderJson(x, 0, board == 1 ? score.get(x.userId) : 0, rank));
        }
        return ok(rows);
    }

    /** The event's players (games) and invitees, by gameScore; the caller's row once joined. */
    List<Map<String, Object>> gameBoard(Event e) {
        final Map<Integer, Double> score = new LinkedHashMap<>();
        for (Game g : state.games.values())
            if (g.eventId == e.eventId) score.put(g.userId, g.gameScore);
        for (int id : e.players)
            if (!score.containsKey(id) && state.users.containsKey(id)) score.put(id, 0.0);
        List<Integer> ids = new ArrayList<>(score.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int c = Double.compare(score.get(b), score.get(a));
                return c != 0 ? c : a - b;
            }
        });
        double pool = eventState(e, now()) == 3 ? 0 : e.pool;
        List<Map<String, Object>> rows = new ArrayList<>();
        int rank = 0;
        for (int i = 0; i < ids.size(); i++) {
            if (i == 0 || !score.get(ids.get(i)).equals(score.get(ids.get(i - 1)))) rank = i + 1;
            rows.add(leaderJson(state.users.get(ids.get(i)), pool, score.get(ids.get(i)), rank));
        }
        return rows;
    }

    Reply gameLeaders(Req q, User u) {
        Event e = event(q.i("eventId"));
        if (e == null) return err(601, "No such event");
        return ok(gameBoard(e));
    }

    Reply gameRank(Req q, User u) {
        Event e = event(q.i("eventId"));
        if (e == null) return err(601, "No such event");
        for (Map<String, Object> row : gameBoard(e))
            if (row.get("userId").equals(u.userId)) return ok(row);
        return err(601, "You have not joined this event");
    }

    // ---- events and games ----

    Event event(Integer id) {
        Event e = id == null ? null : state.events.get(id);
        return e == null || e.deleted ? null : e;
    }

    static int eventState(Event e, long now) {
        return e.deleted ? 9 : now < e.start ? 1 : now < e.end ? 2 : 3;
    }

    boolean visible(Event e, User u) {
        if (e.deleted) return false;
        if (e.type == 0 || e.hostId == u.userId || e.players.contains(u.userId)) return true;
        return e.type == 1 && state.friends(e.hostId, u.userId);
    }

    Map<String, Object> eventJson(Event e) {
        long now = now();
        User host = state.users.get(e.hostId);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("eventId", e.eventId);
        o.put("eventName", e.name);
        o.put("eventHashtag", e.hashtag);
        o.put("eventDesc", e.desc);
        o.put("eventPool", round2(e.pool));
        o.put("eventOdd", e.odd);
        o.put("eventImageUrl", e.imageUrl);
        o.put("errorImageIdx", e.errorImageIdx);
        o.put("eventHostId", e.hostId);
        o.put("eventHostName", host == null ? (e.hostId == OFFICIAL_HOST ? "Bull Bear" : "") : host.userName);
        o.put("eventHostPhotoUrl", host == null ? "" : host.photoUrl);
        o.put("eventCreateOn", State.utc(e.createOn));
        o.put("eventUpdateOn", State.utc(e.updateOn));
        o.put("eventStartTime", State.utc(e.start));
        o.put("eventEndTime", State.utc(e.end));
        o.put("eventState", eventState(e, now));
        o.put("eventType", e.type);
        o.put("eventCategory", e.category);
        o.put("regular", e.regular);
        o.put("special", e.special);
        Feed.Match m = e.category == 1 ? feed.match(e.matchId) : null;
        if (m != null) {
            o.put("matchId", m.id);
            o.put("uts", (int) m.kickoff);
            o.put("matchStatus", GameServer.GSON.toJson(Feed.status(m, now / 1000)));
            o.put("teams", Feed.teams(m));
            o.put("result", Feed.result(m, Feed.events(m, now / 1000), now / 1000));
        }
        return o;
    }

    static List<Integer> players(String json) {
        List<Integer> list = new ArrayList<>();
        try {
            JsonElement el = JsonParser.parseString(json);
            if (el.isJsonArray())
                for (JsonElement x : el.getAsJsonArray())
                    if (!list.contains(x.getAsInt())) list.add(x.getAsInt());
        } catch (RuntimeException e) {
            // no players
        }
        return list;
    }

    static String hashtag(String s) {
        s = s.trim();
        while (s.startsWith("#")) s = s.substring(1);
        return s;
    }

    Reply createEvent(Req q, User u) {
        String name = q.s("eventName").trim();
        Double pool = q.d("eventPool"), odd = q.d("eventOdd");
        if (name.isEmpty()) return err(400, "event name required");
        if (pool == null || pool <= 0) return err(400, "the pool must be a positive number");
        if (odd == null || odd < 0.1 || odd > 10) return err(400, "the odds must be between 0.1 and 10");
        int category = "1".equals(q.s("eventCategory").trim()) ? 1 : 0;
        Integer type = q.i("eventType");
        Event e = new Event();
        if (category == 0) {
            e.start = State.parseUtc(q.s("eventStartTime"));
            e.end = State.parseUtc(q.s("eventEndTime"));
            if (e.start < 0 || e.end <= e.start) return err(400, "start and end times must be UTC yyyy-MM-dd HH:mm:ss, end after start");
        } else {
            Integer matchId = q.i("matchId");
            Feed.Match m = matchId == null ? null : feed.match(matchId);
            if (m == null) return err(400, "unknown match");
            e.matchId = m.id;
            e.start = m.kickoff * 1000;
            e.end = (m.kickoff + Feed.LENGTH) * 1000;
        }
        if (pool > u.netWorth) return err(601, "Your net worth is too low for this pool");
        long now = now();
        u.netWorth -= pool;
        e.eventId = state.nextEvent++;
        e.hostId = u.userId;
        e.name = name;
        e.hashtag = hashtag(q.s("eventHashtag"));
        e.desc = q.s("eventDesc");
        e.imageUrl = q.s("eventImageUrl").trim();
        Integer idx = q.i("errorImageIdx");
        e.errorImageIdx = idx == null ? 0 : Math.max(0, Math.min(idx, category == 0 ? 4 : 2));
        e.pool = e.originalPool = pool;
        e.odd = odd;
        e.type = type == null || type < 0 || type > 2 ? 0 : type;
        e.category = category;
        e.players = players(q.s("players"));
        e.createOn = e.updateOn = now;
        state.events.put(e.eventId, e);
        if (e.type == 0) {
            state.notify(u.userId, 12, 0, e.eventId, "Event approved", "Your event " + e.name + " was approved.", now);
            return ok(eventJson(e));
        }
        return new Reply(201, eventJson(e));
    }

    Reply updateEvent(Req q, User u) {
        Event e = event(q.i("eventId"));
        if (e == null || e.hostId != u.userId) return err(601, "Only the host can change this event");
        String name = q.s("eventName").trim();
        if (name.isEmpty()) return err(400, "event name required");
        long start = e.start, end = e.end;
        if (e.category == 0 && (q.form.containsKey("eventStartTime") || q.form.containsKey("eventEndTime"))) {
            start = State.parseUtc(q.s("eventStartTime"));
            end = State.parseUtc(q.s("eventEndTime"));
            if (start < 0 || end <= start) return err(400, "start and end times must be UTC yyyy-MM-dd HH:mm:ss, end after start");
        }
        String hashtag = hashtag(q.s("eventHashtag")), desc = q.s("eventDesc"), image = q.s("eventImageUrl").trim();
        boolean content = !name.equals(e.name) || !hashtag.equals(e.hashtag) || !desc.equals(e.desc) || !image.equals(e.imageUrl);
        Integer type = q.i("eventType");
        e.name = name;
        e.hashtag = hashtag;
        e.desc = desc;
        e.imageUrl = image;
        e.start = start;
        e.end = end;
        if (type != null && type >= 0 && type <= 2) e.type = type;
        List<Integer> players = players(q.s("players"));
        if (!players.isEmpty()) e.players = players;
        e.updateOn = now();
        return new Reply(content && e.type == 0 ? 201 : 200, eventJson(e));
    }

    /** This week's regular event (see the header), made when first needed. */
    void regularEvent(long now) {
        long start = weekStart(now);
        for (Event e : state.events.values())
            if (e.regular == 1 && e.start == start) return;
        Event e = new Event();
        e.eventId = state.nextEvent++;
        e.hostId = OFFICIAL_HOST;
        e.name = "Weekly Regular Event";
        e.hashtag = "weekly";
        e.desc = "The official event of the week.";
        e.pool = e.originalPool = 1000000;
        e.odd = 1;
        e.regular = 1;
        e.start = e.createOn = e.updateOn = start;
        e.end = start + 7 * 86400000L;
        state.events.put(e.eventId, e);
    }

    /** Newest first. */
    List<Object> eventRows(User u, Integer category, String term) {
        regularEvent(now());
        List<Object> rows = new ArrayList<>();
        List<Event> list = new ArrayList<>(state.events.values());
        Collections.reverse(list);
        for (Event e : list) {
            if (!visible(e, u) || (category != null && e.category != category)) continue;
            if (term != null && !(e.name.toLowerCase().contains(term) || e.hashtag.toLowerCase().contains(term)
                    || e.desc.toLowerCase().contains(term))) continue;
            rows.add(eventJson(e));
        }
        return rows;
    }

    Reply eventList(Req q, User u) {
        Integer category = q.i("eventCategory");
        return ok(eventRows(u, category == null ? 0 : category, null));
    }

    Reply searchEvents(Req q, User u) {
        String term = hashtag(q.s("searchTerm")).toLowerCase();
        return ok(term.isEmpty() ? new ArrayList<>() : eventRows(u, null, term));
    }

    Reply eventInfo(Req q, User u) {
        Event e = event(q.i("eventId"));
        if (e == null || !visible(e, u)) return err(601, "No such event");
        return ok(eventJson(e));
    }

    Reply fundEvent(Req q, User u) {
        Event e = event(q.i("eventId"));
        Double fund = q.d("fundValue");
        if (e == null) return err(601, "No such event");
        if (fund == null || fund <= 0) return err(400, "the value must be a positive number");
        if (eventState(e, now()) == 3) return err(601, "This event has finished");
        if (fund > u.netWorth) return err(601, "Your net worth is too low");
        u.netWorth -= fund;
        e.pool += fund;
        if (e.hostId == u.userId) e.originalPool += fund;
        e.updateOn = now();
        return ok(map("eventPool", round2(e.pool)));
    }

    Reply joinGame(Req q, User u) {
        Event e = event(q.i("eventId"));
        if (e == null || !visible(e, u)) return err(601, "No such event");
        Game g = state.game(e.eventId, u.userId);
        if (g == null) {
            if (eventState(e, now()) == 3) return err(601, "This event has finished");
            if (e.special == 0 && e.pool <= 0) return err(601, "This event is bankrupt");
            if (e.special == 0 && e.type != 2 && u.netWorth < e.pool * ENTER_LIMIT)
                return err(601, "Your net worth must be at least " + Math.round(ENTER_LIMIT * 100) + "% of the pool");
            g = new Game();
            g.gameId = state.nextGame++;
            g.eventId = e.eventId;
            g.userId = u.userId;
            state.games.put(g.gameId, g);
        }
        return ok(map("gameId", String.valueOf(g.gameId)));
    }

    Reply gameInfo(Req q, User u) {
        Integer id = q.i("gameId");
        Game g = id == null ? null : state.games.get(id);
        if (g == null || g.userId != u.userId) return err(601, "No such game");
        Event e = state.events.get(g.eventId);
        User host = state.users.get(e.hostId);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("gameId", g.gameId);
        o.put("eventId", e.eventId);
        o.put("userId", g.userId);
        o.put("gameScore", round2(g.gameScore));
        o.put("marketId", Integer.parseInt(Feed.currentMarket(now() / 1000)[0]));
        o.put("eventName", e.name);
        o.put("eventDesc", e.desc);
        o.put("eventPool", round2(e.pool));
        o.put("eventImageUrl", e.imageUrl);
        o.put("eventHostId", e.hostId);
        o.put("eventHostName", host == null ? "" : host.userName);
        o.put("eventHostPhotoUrl", host == null ? "" : host.photoUrl);
        o.put("eventState", eventState(e, now()));
        o.put("eventStartTime", State.utc(e.start));
        o.put("eventEndTime", State.utc(e.end));
        o.put("gameNotifyOn", g.notifyOn);
        o.put("eventType", e.type);
        o.put("special", e.special);
        o.put("regular", e.regular);
        return ok(o);
    }

    // ---- market and index ----

    Reply index(Req q, boolean history) {
        String[] m = Feed.market(q.s("symbol").trim());
        if (m == null) return err(601, "Unknown symbol");
        long sec = now() / 1000;
        return ok(history ? Feed.history(m, sec) : Feed.indexJson(m, sec));
    }

    // ---- rounds ----

    Reply begin(Req q, User u, boolean soccer) {
        Integer gameId = q.i("gameId");
        Game g = gameId == null ? null : state.games.get(gameId);
        if (g == null || g.userId != u.userId) return err(601, "No such game");
        Event e = state.events.get(g.eventId);
        if ((e.category == 1) != soccer) return err(601, "This game is not a " + (soccer ? "soccer" : "stock") + " game");
        long now = now();
        int st = eventState(e, now);
        if (st == 1) return err(602, "This event has not started yet");
        if (st != 2 || (e.special == 0 && e.pool <= 0)) return err(602, "This event is closed");
        if (e.special == 0 && e.type != 2 && u.netWorth < e.pool * ENTER_LIMIT)
            return err(603, "Your net worth is below the entry limit");
        for (Play p : state.plays.values())
            if (p.gameId == g.gameId && p.status == 0) {
                if (now - p.beginAt > ROUND_MS + 30000) settle(p, p.beginAt + ROUND_MS);
                else return err(604, "A round is already running");
            }
        Integer mult = q.i("multiplier");
        if (mult == null || mult < 1 || mult > 4) return err(400, "multiplier must be 1-4");
        String[] market = null;
        if (!soccer) {
            market = Feed.market(q.s("symbol").trim());
            if (market == null) return err(400, "unknown symbol");
        }
        if (mult > 1) {
            int have = mult == 2 ? u.mul2 : mult == 3 ? u.mul3 : u.mul4;
            if (have <= 0) return err(605, "No x" + mult + " tool left");
            if (mult == 2) u.mul2--;
            else if (mult == 3) u.mul3--;
            else u.mul4--;
        }
        Play p = new Play();
        p.playId = state.nextPlay++;
        p.gameId = g.gameId;
        p.eventId = e.eventId;
        p.userId = u.userId;
        p.soccer = soccer;
        p.isCall = "1".equals(q.s(soccer ? "isHome" : "isCall").trim());
        p.mult = mult;
        p.odd = e.odd;
        p.fee = FEE;
        p.beginAt = now;
        if (soccer) {
            p.rate = SOCCER_RATE;
        } else {
            p.symbol = market[2];
            p.rate = Double.parseDouble(market[4]);
            p.startPrice = Feed.price(market, now / 1000);
        }
        state.plays.put(p.playId, p);
        return ok(map("playId", p.playId, "odd", p.odd, "fee", p.fee, "rate", p.rate));
    }

    Reply finish(Req q, User u, boolean soccer) {
        Integer id = q.i("playId");
        Play p = id == null ? null : state.plays.get(id);
        if (p == null || p.userId != u.userId || p.soccer != soccer || p.status != 0)
            return err(601, "No running round with this id");
        settle(p, now());
        return ok(map("net", p.net, "playStatus", p.status));
    }

    /** Works out the round's net at time `at` and pays it. */
    void settle(Play p, long at) {
        long end = Math.min(at, p.beginAt + ROUND_MS);
        p.status = at - p.beginAt < ROUND_MS - 2000 ? 1 : 2;
        p.endAt = end;
        double net;
        if (p.soccer) {
            Event e = state.events.get(p.eventId);
            Feed.Match m = feed.match(e.matchId);
            int[] marks = Feed.marks(m, p.beginAt / 1000, end / 1000);
            int d = p.isCall ? marks[0] - marks[1] : marks[1] - marks[0];
            net = d * p.rate * p.mult * (d >= 0 ? p.odd - p.fee : 1);
        } else {
            p.endPrice = Feed.price(Feed.market(p.symbol), end / 1000);
            double gl = (p.endPrice - p.startPrice) * p.rate * p.mult;
            net = p.isCall == (gl >= 0) ? Math.abs(gl) * (p.odd - p.fee) : -Math.abs(gl);
        }
        p.net = round2(net);
        User u = state.users.get(p.userId);
        u.netWorth += p.net;
        state.games.get(p.gameId).gameScore += p.net;
        Event e = state.events.get(p.eventId);
        if (e.special == 0) {
            e.pool -= p.net;
            if (e.pool <= 0 && e.pool > -1) e.pool = -1;
        }
    }

    /** Rounds of the app's day `daysAgo` (its own time zone, from nowTime), newest first. */
    Reply history(Req q, User u, int daysAgo) {
        long now = now();
        long local = State.parseUtc(q.s("nowTime"));
        long offset = local < 0 ? 0 : Math.round((local - now) / 900000.0) * 900000L;
        long day = (now + offset) / 86400000L - daysAgo;
        List<Object> rows = new ArrayList<>();
        List<Play> list = new ArrayList<>(state.plays.values());
        Collections.reverse(list);
        for (Play p : list) {
            if (p.userId != u.userId || p.status == 0 || (p.beginAt + offset) / 86400000L != day) continue;
            Event e = state.events.get(p.eventId);
            User host = state.users.get(e.hostId);
            rows.add(map("eventName", e.name, "playCreateOn", State.utc(p.beginAt),
                    "eventHostName", host == null ? "" : host.userName, "eventHostPhotoUrl", host == null ? "" : host.photoUrl,
                    "net", p.net, "playerNum", state.playerNum(e.eventId)));
        }
        return ok(rows);
    }

    Reply hostHistory(Req q, User u) {
        List<Object> rows = new ArrayList<>();
        List<Event> list = new ArrayList<>(state.events.values());
        Collections.reverse(list);
        for (Event e : list) {
            if (e.hostId != u.userId || e.deleted) continue;
            double gain = 0, loss = 0;
            for (Play p : state.plays.values())
                if (p.eventId == e.eventId && p.status != 0) {
                    if (p.net < 0) gain -= p.net;
                    else loss -= p.net;
                }
            rows.add(map("eventName", e.name, "eventId", e.eventId, "eventState", eventState(e, now()),
                    "eventPool", round2(e.pool), "originalPool", round2(e.originalPool), "gain", round2(gain),
                    "loss", round2(loss), "playerNum", state.playerNum(e.eventId)));
        }
        return ok(rows);
    }

    // ---- soccer ----

    Reply matches(Req q, User u) {
        List<Object> rows = new ArrayList<>();
        List<Feed.Match> list = new ArrayList<>(feed.matches);
        Collections.sort(list, new Comparator<Feed.Match>() {
            @Override
            public int compare(Feed.Match a, Feed.Match b) {
                return Long.compare(a.kickoff, b.kickoff);
            }
        });
        for (Feed.Match m : list) rows.add(feed.matchJson(m, now() / 1000));
        return ok(rows);
    }

    /** what 0 timeline, 1 timediff, 2 situation, 3 details. */
    Reply soccer(Req q, int what) {
        Integer id = q.i("matchId");
        Feed.Match m = id == null ? null : feed.match(id);
        if (m == null) return err(601, "No such match");
        long sec = now() / 1000;
        return ok(what == 0 ? feed.timeline(m, sec) : what == 1 ? feed.timediff(m, sec)
                : what == 2 ? feed.situation(m, sec) : feed.details(m, sec));
    }

    // ---- store ----

    /** Credits the coin pack named in the receipt (productId, sku, or any SKU in the text). */
    Reply pay(Req q, User u) {
        String data = q.s("purchaseData"), sku = null;
        try {
            JsonObject o = JsonParser.parseString(data).getAsJsonObject();
            if (o.has("productId")) sku = o.get("productId").getAsString();
            else if (o.has("sku")) sku = o.get("sku").getAsString();
        } catch (RuntimeException e) {
            // not JSON: look in the text
        }
        if (sku == null) {
            Matcher m = Pattern.compile("worth_\\d+k").matcher(data);
            if (m.find()) sku = m.group();
        }
        for (String[] pack : PACKS)
            if (pack[0].equals(sku)) {
                u.netWorth += Double.parseDouble(pack[1]);
                u.updateOn = now();
                return ok(userJson(u, null, true));
            }
        return err(601, "The purchase could not be verified");
    }

    /** price = max(minPriceMulN, priceMulN x netWorth); refused (601) at maxNumTool or when too poor. */
    Reply payMul(User u, int n) {
        int have = n == 2 ? u.mul2 : n == 3 ? u.mul3 : u.mul4;
        if (have >= MAX_TOOL) return err(601, "You have the most tools of this kind");
        double price = Math.max(MIN_PRICE_MUL[n - 2], PRICE_MUL[n - 2] * u.netWorth);
        if (u.netWorth < price) return err(601, "Your net worth is too low");
        u.netWorth -= price;
        if (n == 2) u.mul2++;
        else if (n == 3) u.mul3++;
        else u.mul4++;
        u.updateOn = now();
        return ok(userJson(u, null, true));
    }

    // ---- friends ----

    int relation(User u, User t) {
        return state.friends(u.userId, t.userId) ? 3 : state.added(t.userId, u.userId) ? 1 : 9;
    }

    Reply addFriend(Req q, User u) {
        Integer id = q.i("targetId");
        User t = id == null ? null : state.users.get(id);
        if (t == null || t == u) return err(601, "No such user");
        if (!state.added(u.userId, t.userId)) {
            state.adds.add(u.userId + ">" + t.userId);
            if (state.friends(u.userId, t.userId))
                state.notify(t.userId, 5, u.userId, 0, "Friend request approved", "approved your friend request.", now());
            else
                state.notify(t.userId, 1, u.userId, 0, "Friend request", "friended you.", now());
        }
        return ok(map("relation", relation(u, t)));
    }

    Reply unfriend(Req q, User u) {
        Integer id = q.i("friendId");
        User t = id == null ? null : state.users.get(id);
        if (t == null) return err(601, "No such user");
        state.adds.remove(u.userId + ">" + t.userId);
        state.adds.remove(t.userId + ">" + u.userId);
        return ok(map("relation", 9));
    }

    Reply friendInfo(Req q, User u) {
        Integer id = q.i("targetId");
        User t = id == null ? null : state.users.get(id);
        if (t == null) return err(601, "No such user");
        Map<String, Object> o = userJson(t, null, t == u);
        o.put("relation", relation(u, t));
        return ok(o);
    }

    // ---- chat ----

    Map<String, Object> chatJson(Msg m) {
        User s = state.users.get(m.senderId);
        return map("msgId", m.msgId, "senderId", m.senderId, "groupId", m.groupId,
                "userName", s == null ? "" : s.userName, "photoUrl", s == null ? "" : s.photoUrl,
                "content", m.content, "imageUrl", m.imageUrl, "msgCreateOn", State.utc(m.createOn));
    }

    Group eventGroup(int eventId) {
        for (Group g : state.groups.values())
            if (g.eventId == eventId) return g;
        return null;
    }

    Group privateGroup(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        for (Group g : state.groups.values())
            if (g.eventId == 0 && g.userA == lo && g.userB == hi) return g;
        return null;
    }

    Group newGroup(int eventId, int a, int b) {
        Group g = new Group();
        g.groupId = state.nextGroup++;
        g.eventId = eventId;
        g.userA = Math.min(a, b);
        g.userB = Math.max(a, b);
        state.groups.put(g.groupId, g);
        return g;
    }

    static void join(Group g, User u) {
        if (!g.lastRead.containsKey(u.userId)) g.lastRead.put(u.userId, 0);
        if (!g.push.containsKey(u.userId)) g.push.put(u.userId, 1);
    }

    /** A member: has opened it (event chat) or is one of the pair (private chat). */
    Group member(Req q, User u) {
        Integer id = q.i("groupId");
        Group g = id == null ? null : state.groups.get(id);
        if (g == null) return null;
        if (g.eventId == 0 && (g.userA == u.userId || g.userB == u.userId)) join(g, u);
        return g.lastRead.containsKey(u.userId) ? g : null;
    }

    Reply openChat(Req q, User u) {
        Event e = event(q.i("eventId"));
        if (e == null || !visible(e, u)) return err(601, "No such event");
        Group g = eventGroup(e.eventId);
        if (g == null) g = newGroup(e.eventId, 0, 0);
        join(g, u);
        return ok(map("groupId", String.valueOf(g.groupId)));
    }

    Reply openPrivateChat(Req q, User u) {
        Integer id = q.i("targetId");
        User t = id == null ? null : state.users.get(id);
        if (t == null || t == u) return err(601, "No such user");
        Group g = privateGroup(u.userId, t.userId);
        if (g == null) g = newGroup(0, u.userId, t.userId);
        join(g, u);
        join(g, t);
        return ok(map("groupId", String.valueOf(g.groupId)));
    }

    Reply sendMessage(Req q, User u) {
        Group g = member(q, u);
        if (g == null) return err(601, "You are not in this chat");
        String content = q.s("content"), image = q.s("imageUrl").trim();
        if (content.trim().isEmpty() && image.isEmpty()) return err(400, "empty message");
        Msg m = new Msg();
        m.msgId = state.nextMsg++;
        m.groupId = g.groupId;
        m.senderId = u.userId;
        m.content = content;
        m.imageUrl = image;
        m.createOn = now();
        g.msgs.add(m);
        g.lastRead.put(u.userId, m.msgId);
        return ok(chatJson(m));
    }

    Reply readMessage(Req q, User u) {
        Group g = member(q, u);
        if (g == null) return err(601, "You are not in this chat");
        List<Object> rows = new ArrayList<>();
        for (Msg m : g.msgs) rows.add(chatJson(m));
        if (!g.msgs.isEmpty()) g.lastRead.put(u.userId, g.msgs.get(g.msgs.size() - 1).msgId);
        return ok(rows);
    }

    /** Messages from others after the caller's last read one, as a bare count. */
    Reply unread(Req q, User u, boolean priv) {
        Integer id = q.i(priv ? "targetId" : "eventId");
        Group g = id == null ? null : priv ? privateGroup(u.userId, id) : eventGroup(id);
        int n = 0;
        if (g != null) {
            Integer last = g.lastRead.get(u.userId);
            for (Msg m : g.msgs)
                if (m.senderId != u.userId && m.msgId > (last == null ? 0 : last)) n++;
        }
        return ok(n);
    }

    Reply getPush(Req q, User u) {
        Group g = member(q, u);
        if (g == null) return err(601, "You are not in this chat");
        return ok(map("memPush", g.push.get(u.userId)));
    }

    Reply setPush(Req q, User u) {
        Group g = member(q, u);
        if (g == null) return err(601, "You are not in this chat");
        Integer on = q.i("pushNotif");
        g.push.put(u.userId, on != null && on == 0 ? 0 : 1);
        return ok(map("memPush", g.push.get(u.userId)));
    }

    // ---- notices ----

    /** Makes the type-3 notice of each event that has finished since the last call. */
    void eventTops() {
        long now = now();
        for (Event e : state.events.values())
            if (eventState(e, now) == 3 && topNoticed.add(e.eventId)) {
                List<Map<String, Object>> board = gameBoard(e);
                if (!board.isEmpty())
                    state.notify((Integer) board.get(0).get("userId"), 3, 0, e.eventId, "Event top",
                            "You came first in " + e.name + ".", now);
            }
    }

    Reply notifyList(Req q, User u) {
        eventTops();
        List<Object> rows = new ArrayList<>();
        List<Notif> list = new ArrayList<>(state.notifs.values());
        Collections.reverse(list);
        for (Notif n : list) {
            if (n.userId != u.userId) continue;
            User s = state.users.get(n.senderId);
            rows.add(map("notifId", n.notifId, "type", n.type, "read", n.read, "senderId", n.senderId,
                    "eventId", n.eventId, "consumed", n.consumed, "title", n.title, "message", n.message,
                    "userName", s == null ? "" : s.userName, "photoUrl", s == null ? "" : s.photoUrl,
                    "imageUrl", "", "companyName", n.companyName, "notifCreateOn", State.utc(n.createOn)));
            n.read = 1;
        }
        return ok(rows);
    }

    Notif notif(Req q, User u) {
        Integer id = q.i("notifId");
        Notif n = id == null ? null : state.notifs.get(id);
        return n == null || n.userId != u.userId ? null : n;
    }

    Reply notifyDelete(Req q, User u) {
        Notif n = notif(q, u);
        if (n == null) return err(601, "No such notice");
        state.notifs.remove(n.notifId);
        return ok("deleted");
    }

    Reply notifyConsume(Req q, User u) {
        Notif n = notif(q, u);
        if (n == null) return err(601, "No such notice");
        if (n.consumed == 1) return err(601, "Already redeemed");
        n.consumed = 1;
        n.read = 1;
        return ok("redeemed");
    }

    Reply notifyClear(Req q, User u) {
        Iterator<Notif> it = state.notifs.values().iterator();
        while (it.hasNext())
            if (it.next().userId == u.userId) it.remove();
        return ok("cleared");
    }

    Reply notifyUnread(Req q, User u) {
        eventTops();
        int n = 0;
        for (Notif x : state.notifs.values())
            if (x.userId == u.userId && x.read == 0) n++;
        return ok(n);
    }

    // ---- misc ----

    Reply pairToken(Req q, User u) {
        u.pushToken = q.s("android");
        return ok("paired");
    }

    Reply upload(Req q) {
        if (q.file == null || q.file.length == 0) return err(601, "No image was received");
        String ext = "";
        int dot = q.fileName.lastIndexOf('.');
        if (dot >= 0) ext = q.fileName.substring(dot + 1).toLowerCase();
        if (!ext.matches("[a-z0-9]{1,5}"))
            ext = q.fileType.contains("png") ? "png" : q.fileType.contains("gif") ? "gif" : "jpg";
        State.Upload up = new State.Upload();
        up.bytes = q.file;
        up.type = q.fileType.startsWith("image/") ? q.fileType
                : ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : ext.equals("webp") ? "image/webp"
                : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "application/octet-stream";
        String name = (state.nextUpload++) + "." + ext;
        state.uploads.put(name, up);
        return ok(base() + "uploads/" + name);
    }

    /** what null = the game list; "logout"; else a game code. Session in headers UserId/Token. */
    Reply cq9(Req q, String what) {
        Integer userId;
        try {
            userId = Integer.valueOf(q.headers.containsKey("userid") ? q.headers.get("userid").trim() : "");
        } catch (NumberFormatException e) {
            userId = null;
        }
        if (auth(userId, q.headers.get("token")) == null) return err(401, "Session expired, please log in again");
        if (what == null) return ok(Feed.cq9Games());
        if (what.equals("logout")) return ok("logged out");
        if (Feed.cq9Name(what) == null) return err(601, "No such game");
        return ok(map("url", base() + "cq9/play/" + what));
    }
}
