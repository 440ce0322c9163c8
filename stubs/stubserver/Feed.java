// Stand-in for the app's own game server (see GameServer): the plain data no request creates -
// markets and their moving index, countries, three soccer matches with a live feed, the cq9 games.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Feed {
    /** id, label, symbol, base price, rate (sent as marketParam and used as the play rate). */
    static final String[][] MARKETS = {
            {"1", "FTSE", "UKX", "7400", "20"},
            {"2", "HSI", "HSI", "26000", "5"},
            {"3", "IXIC", "IXIC", "15000", "10"},
            {"4", "BT", "BTC", "60000", "2"},
    };

    /** id, code, name, flag colour. */
    static final String[][] COUNTRIES = {
            {"1", "GB", "United Kingdom", "1f3a93"},
            {"2", "HK", "Hong Kong", "d91e18"},
            {"3", "US", "United States", "2e5aa8"},
            {"4", "TW", "Taiwan", "c0392b"},
            {"5", "CN", "China", "e74c3c"},
            {"6", "SG", "Singapore", "e03c31"},
    };

    static final String[][] CQ9_GAMES = {
            {"CQ01", "Lucky Reels"}, {"CQ02", "Gold Rush"}, {"CQ03", "Dragon Dice"},
            {"CQ04", "Fruit Party"}, {"CQ05", "Star Cards"},
    };

    /** Feed name, type, mark. The names are the keys of R.array.match_values. */
    static final Object[][] KINDS = {
            {"Corner kick", "corner", 2}, {"Free kick", "freekick", 1}, {"Throw-in", "throwin", 0},
            {"Goal kick", "goalkick", 0}, {"Offside", "offside", -1}, {"Shot on target", "shotontarget", 3},
            {"Shot off target", "shotofftarget", 1}, {"Substitution", "substitution", 0},
            {"Injury", "injury", -1}, {"Penalty", "penalty", 5}, {"Ball possession", "possession", 1},
            {"Dangerous attack", "dangerousattack", 2},
    };

    /** A feed event every STEP seconds; a match lasts 90 minutes plus 3 of injury time. */
    static final int STEP = 12;
    static final int LENGTH = 93 * 60;

    static final class Match {
        final int id;
        final long kickoff;
        final String[] home, away; // name, mediumname, abbr, uid

        Match(int id, long kickoff, String[] home, String[] away) {
            this.id = id;
            this.kickoff = kickoff;
            this.home = home;
            this.away = away;
        }
    }

    static final class Ev {
        int k, uts, time, injurytime, mark;
        String team, name, type, situation, player, card;
    }

    final List<Match> matches = new ArrayList<>();

    /** The live match kicked off 30 minutes before the server started; one is to come, one ended. */
    Feed(long startSec) {
        matches.add(new Match(9001, startSec - 30 * 60,
                new String[]{"Red Lions", "Red Lions", "RLI", "7001"}, new String[]{"Blue Harbour", "Blue Harbour", "BHA", "7002"}));
        matches.add(new Match(9002, startSec + 3 * 3600,
                new String[]{"Green Valley", "Green Valley", "GVA", "7003"}, new String[]{"Northgate", "Northgate", "NGT", "7004"}));
        matches.add(new Match(9003, startSec - 4 * 3600,
                new String[]{"Eastfield", "Eastfield", "EFD", "7005"}, new String[]{"Westport", "Westport", "WPT", "7006"}));
    }

    // ---- markets and index ----

    /** The market open by UTC hour: 0-7 HSI, 8-13 FTSE, 14-20 IXIC, 21-23 BT. */
    static String[] currentMarket(long nowSec) {
        int hour = (int) ((nowSec / 3600) % 24);
        return hour < 8 ? MARKETS[1] : hour < 14 ? MARKETS[0] : hour < 21 ? MARKETS[2] : MARKETS[3];
    }

    static String[] market(String symbol) {
        for (String[] m : MARKETS)
            if (m[2].equals(symbol)) return m;
        return null;
    }

    static Map<String, Object> marketJson(String[] m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("marketId", Integer.parseInt(m[0]));
        o.put("marketLabel", m[1]);
        o.put("marketSymbol", m[2]);
        o.put("marketParam", Double.parseDouble(m[4]));
        return o;
    }

    /** A plain moving price: the base times a sum of three slow waves, new each second. */
    static double price(String[] m, long sec) {
        double base = Double.parseDouble(m[3]);
        double phase = Integer.parseInt(m[0]) * 1.7;
        double p = base * (1 + 0.004 * Math.sin(2 * Math.PI * sec / 3600.0 + phase)
                + 0.0015 * Math.sin(2 * Math.PI * sec / 97.0 + phase)
                + 0.0006 * Math.sin(2 * Math.PI * sec / 13.0 + phase));
        return Math.round(p * 100) / 100.0;
    }

    static Map<String, Object> indexJson(String[] m, long sec) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("price", price(m, sec));
        o.put("indexUpdateOn", State.utc(sec * 1000));
        return o;
    }

    /** 60 quotes 3 s apart, oldest first, the last one now. */
    static List<Object> history(String[] m, long nowSec) {
        List<Object> list = new ArrayList<>();
        for (int i = 59; i >= 0; i--) list.add(indexJson(m, nowSec - 3 * i));
        return list;
    }

    // ---- countries ----

    static String[] country(int id) {
        for (String[] c : COUNTRIES)
            if (Integer.parseInt(c[0]) == id) return c;
        return null;
    }

    static String[] countryByCode(String code) {
        for (String[] c : COUNTRIES)
            if (c[1].equalsIgnoreCase(code)) return c;
        return null;
    }

    static String flagUrl(String base, int countryId) {
        String[] c = country(countryId);
        return c == null ? "" : base + "img/flag_" + c[1] + ".png";
    }

    static List<Object> countries(String base) {
        List<Object> list = new ArrayList<>();
        for (String[] c : COUNTRIES) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("countryId", Integer.parseInt(c[0]));
            o.put("countryCode", c[1]);
            o.put("countryName", c[2]);
            o.put("countryFlag", flagUrl(base, Integer.parseInt(c[0])));
            list.add(o);
        }
        return list;
    }

    /** The flag colour of "flag_XX", else a colour from the name. */
    static int colour(String name) {
        for (String[] c : COUNTRIES)
            if (name.equals("flag_" + c[1])) return Integer.parseInt(c[3], 16);
        return 0x404040 | (name.hashCode() & 0x7f7f7f);
    }

    // ---- soccer ----

    Match match(int id) {
        for (Match m : matches)
            if (m.id == id) return m;
        return null;
    }

    /** Feed events from kick-off up to now (or the end), one every STEP seconds, from a fixed hash. */
    static List<Ev> events(Match m, long nowSec) {
        List<Ev> list = new ArrayList<>();
        long last = Math.min(nowSec, m.kickoff + LENGTH);
        for (int k = 0; m.kickoff + (long) k * STEP <= last; k++) list.add(event(m, k));
        return list;
    }

    static Ev event(Match m, int k) {
        Ev e = new Ev();
        e.k = k;
        e.uts = (int) (m.kickoff + (long) k * STEP);
        int sec = k * STEP;
        e.time = Math.min(sec / 60, 90);
        e.injurytime = sec >= 90 * 60 ? sec / 60 - 89 : 0;
        e.team = "none";
        e.mark = 0;
        if (k == 0) {
            e.name = "Match started";
            e.type = "matchstarted";
        } else if (sec == 90 * 60) {
            e.name = "Injury time";
            e.type = "injurytimeshown";
            e.injurytime = 3;
        } else if (sec == LENGTH) {
            e.name = "Match ended";
            e.type = "matchended";
        } else {
            int h = hash(m.id * 100003 + k);
            e.team = (h & 1) == 0 ? "home" : "away";
            int r = (h >>> 1) % 100;
            int num = 2 + (h >>> 12) % 20;
            if (r < 2) {
                e.name = "Goal";
                e.type = "goal";
                e.mark = 10;
                e.player = "Player " + num;
            } else if (r < 5) {
                boolean red = r == 4 && (h >>> 8) % 4 == 0;
                e.name = red ? "Red card" : "Yellow card";
                e.type = "card";
                e.card = red ? "red" : "yellow";
                e.mark = red ? -6 : -3;
                e.player = "Player " + num;
            } else {
                Object[] kind = KINDS[(h >>> 8) % KINDS.length];
                e.name = (String) kind[0];
                e.type = (String) kind[1];
                e.mark = (Integer) kind[2];
                if ("Ball possession".equals(e.name) || "Throw-in".equals(e.name) || "Goal kick".equals(e.name))
                    e.situation = "safe";
                else if ("Dangerous attack".equals(e.name))
                    e.situation = "dangerous";
                else if ("Corner kick".equals(e.name) || "Free kick".equals(e.name))
                    e.situation = "attack";
                else
                    e.player = "Player " + num;
            }
        }
        return e;
    }

    static int hash(int x) {
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        x ^= x >>> 16;
        return x & 0x7fffffff;
    }

    static Map<String, Object> status(Match m, long nowSec) {
        long sec = nowSec - m.kickoff;
        Map<String, Object> o = new LinkedHashMap<>();
        int id = sec < 0 ? 0 : sec < 45 * 60 ? 6 : sec <= LENGTH ? 7 : 100;
        o.put("_id", id);
        o.put("name", id == 0 ? "Not started" : id == 6 ? "1st half" : id == 7 ? "2nd half" : "Ended");
        o.put("_doc", "status");
        return o;
    }

    static Map<String, Object> teams(Match m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("home", team(m.home));
        o.put("away", team(m.away));
        return o;
    }

    static Map<String, Object> team(String[] t) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_id", Integer.parseInt(t[3]));
        o.put("_doc", "team");
        o.put("uid", Integer.parseInt(t[3]));
        o.put("name", t[0]);
        o.put("mediumname", t[1]);
        o.put("abbr", t[2]);
        o.put("haslogo", false);
        o.put("virtual", false);
        o.put("iscountry", false);
        return o;
    }

    static Map<String, Object> result(Match m, List<Ev> evs, long nowSec) {
        int home = 0, away = 0;
        for (Ev e : evs)
            if ("goal".equals(e.type)) {
                if ("home".equals(e.team)) home++;
                else away++;
            }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("home", home);
        o.put("away", away);
        o.put("winner", nowSec - m.kickoff <= LENGTH ? "" : home > away ? "home" : away > home ? "away" : "draw");
        return o;
    }

    Map<String, Object> matchJson(Match m, long nowSec) {
        List<Ev> evs = events(m, nowSec);
        int[] red = new int[2], yellow = new int[2];
        for (Ev e : evs)
            if ("card".equals(e.type)) {
                int side = "home".equals(e.team) ? 0 : 1;
                if ("red".equals(e.card)) red[side]++;
                else yellow[side]++;
            }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("matchId", m.id);
        o.put("_seasonid", 501);
        o.put("_tid", 11);
        o.put("uts", (int) m.kickoff);
        o.put("round", 1);
        o.put("roundname", "Round 1");
        o.put("week", "1");
        o.put("result", result(m, evs, nowSec));
        o.put("ptime", (int) m.kickoff);
        o.put("teams", teams(m));
        o.put("status", status(m, nowSec));
        o.put("removed", 0);
        o.put("periodlength", 45);
        o.put("numberofperiods", 2);
        o.put("overtimelength", 15);
        Map<String, Object> cards = new LinkedHashMap<>();
        for (int side = 0; side < 2; side++) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("red_count", red[side]);
            c.put("yellow_count", yellow[side]);
            cards.put(side == 0 ? "home" : "away", c);
        }
        o.put("cards", cards);
        o.put("updateAt", State.utc(Math.min(nowSec, m.kickoff + LENGTH) * 1000));
        return o;
    }

    static Map<String, Object> evJson(Match m, Ev e) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_id", m.id * 10000 + e.k);
        o.put("_doc", "event");
        o.put("_tid", 11);
        o.put("_sid", 1);
        o.put("name", e.name);
        o.put("team", e.team);
        if (e.player != null) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("name", e.player);
            o.put("player", p);
        }
        o.put("X", 10 + (e.k * 37) % 80);
        o.put("Y", 10 + (e.k * 53) % 80);
        if (e.situation != null) o.put("situation", e.situation);
        o.put("time", e.time);
        o.put("type", e.type);
        o.put("_rcid", 1);
        if (e.card != null) o.put("card", e.card);
        o.put("_typeid", String.valueOf(e.type.hashCode() & 0xfff));
        // Seconds since kick-off: the play screen shows them as minutes'seconds".
        o.put("seconds", e.k * STEP);
        o.put("injurytime", e.injurytime);
        o.put("uts", e.uts);
        o.put("disabled", 0);
        o.put("matchid", m.id);
        o.put("_dc", false);
        o.put("_scoutid", "");
        o.put("updated_uts", e.uts);
        o.put("mark", e.mark);
        return o;
    }

    /** The match and its events of the last ten minutes (of play, for an ended match). */
    Map<String, Object> timediff(Match m, long nowSec) {
        List<Object> list = new ArrayList<>();
        for (Ev e : events(m, nowSec))
            if (e.uts >= Math.min(nowSec, m.kickoff + LENGTH) - 600) list.add(evJson(m, e));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("match", matchJson(m, nowSec));
        o.put("events", list);
        return o;
    }

    Map<String, Object> timeline(Match m, long nowSec) {
        List<Object> list = new ArrayList<>();
        for (Ev e : events(m, nowSec)) list.add(evJson(m, e));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("matchId", m.id);
        o.put("match", matchJson(m, nowSec));
        o.put("events", list);
        return o;
    }

    /** Per played minute: each side's safe/attack/dangerous counts in that minute and so far. */
    Map<String, Object> situation(Match m, long nowSec) {
        List<Ev> evs = events(m, nowSec);
        List<Object> list = new ArrayList<>();
        int minutes = evs.isEmpty() ? 0 : (evs.get(evs.size() - 1).uts - (int) m.kickoff) / 60 + 1;
        int[][] total = new int[2][3];
        for (int i = 0; i < minutes; i++) {
            int[][] now = new int[2][3];
            for (Ev e : evs) {
                if ((e.uts - m.kickoff) / 60 != i || e.situation == null) continue;
                int side = "home".equals(e.team) ? 0 : 1;
                int kind = "safe".equals(e.situation) ? 0 : "attack".equals(e.situation) ? 1 : 2;
                now[side][kind]++;
                total[side][kind]++;
            }
            Map<String, Object> si = new LinkedHashMap<>();
            si.put("time", Math.min(i, 90));
            si.put("injurytime", i >= 90 ? i - 89 : 0);
            si.put("safecount", total[0][0] + total[1][0]);
            si.put("safe", now[0][0] + now[1][0]);
            for (int side = 0; side < 2; side++) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("dangerouscount", total[side][2]);
                s.put("attackcount", total[side][1]);
                s.put("safecount", total[side][0]);
                s.put("attack", now[side][1]);
                s.put("dangerous", now[side][2]);
                s.put("safe", now[side][0]);
                si.put(side == 0 ? "home" : "away", s);
            }
            list.add(si);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("matchId", m.id);
        o.put("situation", list);
        return o;
    }

    /** Counts per feed name and side so far; ball possession as each side's share in percent. */
    Map<String, Object> details(Match m, long nowSec) {
        List<Ev> evs = events(m, nowSec);
        List<Object> values = new ArrayList<>();
        if (evs.size() > 1) {
            for (Object[] kind : KINDS) {
                int home = 0, away = 0;
                for (Ev e : evs)
                    if (kind[0].equals(e.name)) {
                        if ("home".equals(e.team)) home++;
                        else away++;
                    }
                if ("Ball possession".equals(kind[0])) {
                    int all = home + away;
                    home = all == 0 ? 50 : Math.round(100f * home / all);
                    away = 100 - home;
                }
                Map<String, Object> side = new LinkedHashMap<>();
                side.put("home", String.valueOf(home));
                side.put("away", String.valueOf(away));
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("name", kind[0]);
                v.put("value", side);
                values.add(v);
            }
        }
        Map<String, Object> teams = new LinkedHashMap<>();
        teams.put("home", m.home[0]);
        teams.put("away", m.away[0]);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("matchId", m.id);
        o.put("teams", teams);
        o.put("values", values);
        return o;
    }

    /** Sum of marks of each side's events with uts in [from, to]: {home, away}. */
    static int[] marks(Match m, long from, long to) {
        int[] sum = new int[2];
        for (Ev e : events(m, to)) {
            if (e.uts < from) continue;
            if ("home".equals(e.team)) sum[0] += e.mark;
            else if ("away".equals(e.team)) sum[1] += e.mark;
        }
        return sum;
    }

    // ---- cq9 ----

    static List<Object> cq9Games() {
        List<Object> list = new ArrayList<>();
        for (String[] g : CQ9_GAMES) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("gamecode", g[0]);
            o.put("gamename", g[1]);
            list.add(o);
        }
        return list;
    }

    static String cq9Name(String code) {
        for (String[] g : CQ9_GAMES)
            if (g[0].equals(code)) return g[1];
        return null;
    }
}
