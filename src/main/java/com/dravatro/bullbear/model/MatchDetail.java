/*
 * Holds named per-match comparisons: a list of entries, each with a name and home and away values,
 * plus the two team labels. All of these are strings, and none are parsed, so numbers arrive and
 * stay as text.
 */
package com.dravatro.bullbear.model;

import java.util.List;

public class MatchDetail {

    private int matchId;
    private TeamsBean teams;
    private List<ValueBean> values;

    public int getMatchId() {
        return matchId;
    }

    public TeamsBean getTeams() {
        return teams;
    }

    public List<ValueBean> getValues() {
        return values;
    }

    public static class TeamsBean {
        public String home;
        public String away;
    }

    public static class ValueBean {
        public String name;
        public TBean value;

        public static class TBean {
            public String home;
            public String away;
        }
    }
}
