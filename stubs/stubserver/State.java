// Stand-in for the app's own game server (see GameServer): the in-memory records the requests
// build and change. Nothing is kept on disk.
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class State {
    static final class User {
        int userId;
        String email = "", password = "", userName = "", photoUrl = "";
        String fbId = "", twId = "", twName = "", referCode = "", pushToken = "";
        int taught, mul2, mul3, mul4, countryId, referrerId, notifyOn = 1;
        double netWorth;
        long createOn, updateOn;
        final Set<String> tokens = new HashSet<>();
    }

    static final class Event {
        int eventId, hostId, errorImageIdx, type, category, matchId, regular, special;
        String name = "", hashtag = "", desc = "", imageUrl = "";
        double pool, originalPool, odd;
        long createOn, updateOn, start, end;
        boolean deleted;
        List<Integer> players = new ArrayList<>();
    }

    static final class Game {
        int gameId, eventId, userId, notifyOn = 1;
        double gameScore;
    }

    static final class Play {
        int playId, gameId, eventId, userId, mult, status; // status 0 running, 1 stopped early, 2 finished
        boolean soccer, isCall;
        String symbol = "";
        double startPrice, endPrice, odd, fee, rate, net;
        long beginAt, endAt;
    }

    static final class Notif {
        int notifId, userId, type, read, senderId, eventId, consumed;
        String title = "", message = "";
        String companyName = "";
        long createOn;
    }

    static final class Group {
        int groupId, eventId, userA, userB; // an event's chat has eventId; a private one userA < userB
        final List<Msg> msgs = new ArrayList<>();
        final Map<Integer, Integer> lastRead = new HashMap<>();
        final Map<Integer, Integer> push = new HashMap<>();
    }

    static final class Msg {
        int msgId, groupId, senderId;
        String content = "", imageUrl = "";
        long createOn;
    }

    static final class Upload {
        byte[] bytes;
        String type;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final Map<Integer, Game> games = new LinkedHashMap<>();
    final Map<Integer, Play> plays = new LinkedHashMap<>();
    final Map<Integer, Notif> notifs = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** "a>b": user a has added user b. Both ways = friends. */
    final Set<String> adds = new HashSet<>();
    final Map<String, String> verifyCodes = new HashMap<>();
    final Set<String> verified = new HashSet<>();
    final Map<String, String> mailbox = new HashMap<>();
    int nextUser = 1001, nextEvent = 1, nextGame = 1, nextPlay = 1, nextNotif = 1, nextGroup = 1, nextMsg = 1, nextUpload = 1;

    // ---- lookups ----

    User userByEmail(String email) {
        for (User u : users.values())
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User userByName(String name) {
        for (User u : users.values())
            if (u.userName.equalsIgnoreCase(name)) return u;
        return null;
    }

    Game game(int eventId, int userId) {
        for (Game g : games.values())
            if (g.eventId == eventId && g.userId == userId) return g;
        return null;
    }

    int playerNum(int eventId) {
        int n = 0;
        for (Game g : games.values())
            if (g.eventId == eventId) n++;
        return n;
    }

    boolean added(int a, int b) {
        return adds.contains(a + ">" + b);
    }

    boolean friends(int a, int b) {
        return added(a, b) && added(b, a);
    }

    List<User> friendsOf(int userId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values())
            if (u.userId != userId && friends(userId, u.userId)) list.add(u);
        return list;
    }

    Notif notify(int userId, int type, int senderId, int eventId, String title, String message, long now) {
        Notif n = new Notif();
        n.notifId = nextNotif++;
        n.userId = userId;
        n.type = type;
        n.senderId = senderId;
        n.eventId = eventId;
        n.title = title;
        n.message = message;
        n.createOn = now;
        notifs.put(n.notifId, n);
        return n;
    }

    // ---- times ----

    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }

    /** "yyyy-MM-dd HH:mm:ss" (or without seconds) read as UTC; -1 when it does not parse. */
    static long parseUtc(String s) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(s.trim()).getTime();
            } catch (ParseException | NullPointerException e) {
                // next pattern
            }
        }
        return -1;
    }
}
