/*
 * Holds a time series for one match: each SituationBean is a time point with home and away SBean
 * counters and extra safe and injury-time ints. Every field is a plain int with no derived values,
 * and the list has no setter, so it stays null unless filled reflectively.
 */
package com.dravatro.bullbear.model;

import java.util.List;

public class MatchSituation {

    private int matchId;
    private List<SituationBean> situation;

    public int getMatchId() {
        return matchId;
    }

    public List<SituationBean> getSituation() {
        return situation;
    }

    public static class SituationBean {
        public int time;
        public SBean home;
        public SBean away;
        public int safecount;
        public int safe;
        public int injurytime;

        public static class SBean {
            public int dangerouscount;
            public int attackcount;
            public int safecount;
            public int attack;
            public int dangerous;
            public int safe;
        }
    }
}
