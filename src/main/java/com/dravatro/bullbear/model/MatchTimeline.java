/*
 * Holds a match's event timeline: the match id, the Match itself and a list of EventBean entries,
 * all settable. EventBean is a plain bean of event ids, team, time fields and a player, with a
 * getter and a setter per field and no logic, so every value is stored as given. Its player type
 * is the PlayerBean nested here, which MatchTimediff.EventBean also uses.
 */
package com.dravatro.bullbear.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MatchTimeline {

    /**
     * Kept apart from match, so setMatch does not update it; both must be set to stay in step.
     */
    private int matchId;
    private Match match;
    private List<EventBean> events;

    public int getMatchId() {
        return matchId;
    }

    public Match getMatch() {
        return match;
    }

    public List<EventBean> getEvents() {
        return events;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    public void setEvents(List<EventBean> events) {
        this.events = events;
    }

    public static class EventBean {
        /**
         * The upper-case names are the JSON keys under name-based mapping, so lower-case "x" or
         * "y" would leave them 0.
         */
        private int X;
        private int Y;
        private int _id;
        private String _doc;
        private int _tid;
        private int _sid;
        private String name;
        private String team;
        private int time;
        private String type;
        private int _rcid;
        private String _typeid;
        private int seconds;
        private int injurytime;
        private int uts;
        private int disabled;
        private int matchid;
        private boolean _dc;
        /**
         * The key equals the field name, so the annotation only pins the JSON key "player" if the
         * field is renamed.
         */
        @SerializedName("player")
        private PlayerBean player;

        private String _scoutid;

        public int getX() {
            return X;
        }

        /**
         * The parameter is lower-case x and so differs from the field X, which is why no this.
         * prefix is needed; naming the parameter X would shadow the field and the assignment would
         * do nothing.
         */
        public void setX(int x) {
            X = x;
        }

        public int getY() {
            return Y;
        }

        public void setY(int y) {
            Y = y;
        }

        /**
         * _dc is false until set.
         */
        public boolean is_dc() {
            return _dc;
        }

        public void set_dc(boolean _dc) {
            this._dc = _dc;
        }

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public int getUts() {
            return uts;
        }

        public void setUts(int uts) {
            this.uts = uts;
        }

        public String get_doc() {
            return _doc;
        }

        public void set_doc(String _doc) {
            this._doc = _doc;
        }

        public int get_sid() {
            return _sid;
        }

        public void set_sid(int _sid) {
            this._sid = _sid;
        }

        public int get_tid() {
            return _tid;
        }

        public void set_tid(int _tid) {
            this._tid = _tid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTeam() {
            return team;
        }

        public void setTeam(String team) {
            this.team = team;
        }


        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }


        public int get_rcid() {
            return _rcid;
        }

        public void set_rcid(int _rcid) {
            this._rcid = _rcid;
        }


        public PlayerBean getPlayer() {
            return player;
        }

        public void setPlayer(PlayerBean player) {
            this.player = player;
        }

        public String get_typeid() {
            return _typeid;
        }

        public void set_typeid(String _typeid) {
            this._typeid = _typeid;
        }

        public int getMatchid() {
            return matchid;
        }

        public void setMatchid(int matchid) {
            this.matchid = matchid;
        }

        public int getSeconds() {
            return seconds;
        }

        public void setSeconds(int seconds) {
            this.seconds = seconds;
        }

        public String get_scoutid() {
            return _scoutid;
        }

        public void set_scoutid(String _scoutid) {
            this._scoutid = _scoutid;
        }

        public int getDisabled() {
            return disabled;
        }

        public void setDisabled(int disabled) {
            this.disabled = disabled;
        }

        public int getInjurytime() {
            return injurytime;
        }

        public void setInjurytime(int injurytime) {
            this.injurytime = injurytime;
        }

        public int getUpdated_uts() {
            return updated_uts;
        }

        public void setUpdated_uts(int updated_uts) {
            this.updated_uts = updated_uts;
        }

        /**
         * Declared after its accessors; Java resolves fields anywhere in the class, so where it
         * sits does not matter.
         */
        private int updated_uts;

        /**
         * Holds only the player's name; when player is null, reading getPlayer().name throws
         * NullPointerException.
         */
        public static class PlayerBean {
            public String name;
        }
    }
}
