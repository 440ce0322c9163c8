/*
 * Describes one sports match as filled from JSON: ids, timing, round data and nested objects for
 * result, teams, status and cards, each reached through a getter and a setter. The nested types
 * are public static classes with public fields and no accessors. StatusBean is also the type into
 * which Event.getMatchSid parses its status string.
 */
package com.dravatro.bullbear.model;

import com.google.gson.annotations.SerializedName;

public class Match {

    private int matchId;
    private int _seasonid;
    private int _tid;
    private int uts;
    private int round;
    private String roundname;
    private String week;
    @SerializedName("result")
    private ResultBean result;
    private int ptime;
    @SerializedName("teams")
    private TeamsBean teams;
    @SerializedName("status")
    private StatusBean status;
    private int removed;
    private int periodlength;
    private int numberofperiods;
    private int overtimelength;
    @SerializedName("cards")
    private CardsBean cards;
    /**
     * Has a setter but no getter, so the value cannot be read back through the bean.
     */
    private String updateAt;

    public int getMatchId() {
        return matchId;
    }

    public int get_seasonid() {
        return _seasonid;
    }

    public int get_tid() {
        return _tid;
    }

    public int getUts() {
        return uts;
    }

    public int getRound() {
        return round;
    }

    public String getRoundname() {
        return roundname;
    }

    public String getWeek() {
        return week;
    }

    public ResultBean getResult() {
        return result;
    }

    public int getPtime() {
        return ptime;
    }

    public TeamsBean getTeams() {
        return teams;
    }

    public StatusBean getStatus() {
        return status;
    }

    public int getRemoved() {
        return removed;
    }

    public int getPeriodlength() {
        return periodlength;
    }

    public int getNumberofperiods() {
        return numberofperiods;
    }

    public int getOvertimelength() {
        return overtimelength;
    }

    public CardsBean getCards() {
        return cards;
    }

    /**
     * Joins the two team names around " VS ", so home "Lions" and away "Tigers" give "Lions VS
     * Tigers". A null teams, home or away throws NullPointerException, while a null name prints as
     * "null".
     */
    public String getMatchName() {
        return teams.home.name + " VS " + teams.away.name;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public void set_seasonid(int _seasonid) {
        this._seasonid = _seasonid;
    }

    public void set_tid(int _tid) {
        this._tid = _tid;
    }

    public void setUts(int uts) {
        this.uts = uts;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setRoundname(String roundname) {
        this.roundname = roundname;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public void setPtime(int ptime) {
        this.ptime = ptime;
    }

    public void setTeams(TeamsBean teams) {
        this.teams = teams;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    public void setPeriodlength(int periodlength) {
        this.periodlength = periodlength;
    }

    public void setNumberofperiods(int numberofperiods) {
        this.numberofperiods = numberofperiods;
    }

    public void setOvertimelength(int overtimelength) {
        this.overtimelength = overtimelength;
    }

    public void setCards(CardsBean cards) {
        this.cards = cards;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public static class TeamsBean {
        public TBean home;
        public TBean away;

        /**
         * Keys map by field name, including the leading underscores in _id and _doc.
         */
        public static class TBean {
            public int _id;
            public String _doc;
            public int uid;
            public String name;
            public String mediumname;
            public String abbr;
            public boolean haslogo;
            public boolean virtual;
            public boolean iscountry;
        }
    }

    /**
     * _id is the int that Event.getMatchSid returns; name and _doc are left as unparsed strings.
     */
    public static class StatusBean {
        public int _id;
        public String name;
        public String _doc;
    }

    public static class ResultBean {
        public int home;
        public int away;
        public String winner;
    }

    /**
     * Each side gets a CBean with red and yellow counts, which read 0 until set.
     */
    public static class CardsBean {
        public CBean home;
        public CBean away;

        public static class CBean {
            public int red_count;
            public int yellow_count;
        }
    }
}
