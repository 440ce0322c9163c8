/*
 * Pairs a Match with a list of match events. The events can be replaced through setEvents, while
 * the match is read-only here. EventBean offers getters only, so its fields are filled
 * reflectively, by field name or by the @SerializedName key. It carries situation, card and mark
 * fields that MatchTimeline.EventBean lacks.
 */
package com.dravatro.bullbear.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MatchTimediff {

    private Match match;
    private List<EventBean> events;

    public Match getMatch() {
        return match;
    }

    public List<EventBean> getEvents() {
        return events;
    }

    public void setEvents(List<EventBean> events) {
        this.events = events;
    }

    public static class EventBean {
        private int _id;
        private String _doc;
        private int _tid;
        private int _sid;
        private String name;
        private String team;
        /**
         * Typed as MatchTimeline.EventBean.PlayerBean, not the PlayerBean nested below, so
         * getPlayer returns the timeline type and code that uses it must refer to that class.
         */
        @SerializedName("player")
        private MatchTimeline.EventBean.PlayerBean player;
        /**
         * The field names X and Y are upper case, and name-based JSON mapping is case-sensitive,
         * so keys "x" and "y" would not fill them.
         */
        private int X;
        private int Y;
        private String situation;
        private int time;
        private String type;
        private int _rcid;
        private String card;
        private String _typeid;
        private int seconds;
        private int injurytime;
        private int uts;
        private int disabled;
        private int matchid;
        private boolean _dc;
        private String _scoutid;
        private int updated_uts;
        private int mark;

        public int getX() {
            return X;
        }

        public int getY() {
            return Y;
        }

        public boolean is_dc() {
            return _dc;
        }

        public int get_id() {
            return _id;
        }

        public int getUts() {
            return uts;
        }

        public String get_doc() {
            return _doc;
        }

        public int get_sid() {
            return _sid;
        }

        public int get_tid() {
            return _tid;
        }

        public String getName() {
            return name;
        }

        public String getTeam() {
            return team;
        }

        public String getSituation() {
            return situation;
        }

        public String getType() {
            return type;
        }


        public int get_rcid() {
            return _rcid;
        }

        public MatchTimeline.EventBean.PlayerBean getPlayer() {
            return player;
        }

        public String get_typeid() {
            return _typeid;
        }

        public int getMatchid() {
            return matchid;
        }

        public int getSeconds() {
            return seconds;
        }

        public String get_scoutid() {
            return _scoutid;
        }

        public int getDisabled() {
            return disabled;
        }

        /**
         * time and seconds are separate ints with no conversion between them here; neither is
         * derived from the other.
         */
        public int getTime() {
            return time;
        }

        public int getInjurytime() {
            return injurytime;
        }

        public int getUpdated_uts() {
            return updated_uts;
        }

        public String getCard() {
            return card;
        }

        public int getMark() {
            return mark;
        }

        public static class PlayerBean {
            public String name;
        }
    }
}
