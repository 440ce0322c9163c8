/*
 * Describes one event as a read-write bean, plus match data such as id, status, teams, result and
 * odd that has getters only and so is filled only reflectively, as by a JSON library. The team and
 * result types nested here have the same shape as those in Match but are separate classes, so a
 * value of one cannot be assigned to the other. The match status is kept as a raw JSON string and
 * is parsed into Match.StatusBean each time its id is asked for.
 */
package com.dravatro.bullbear.model;

import com.google.gson.Gson;

public class Event {
    private int eventId;
    private String eventName;
    private String eventHashtag;
    private String eventDesc;
    private double eventPool;
    private String eventImageUrl;
    private int errorImageIdx;
    private int eventHostId;
    private String eventHostName;
    private String eventHostPhotoUrl;
    private String eventCreateOn;
    private String eventUpdateOn;
    private int eventState;
    private String eventStartTime;
    private String eventEndTime;
    /**
     * An initializer of 0 equals Java's default for int; it is what remains when a deserializer
     * runs the no-arg constructor and finds no value.
     */
    private int eventType = 0;
    private int eventCategory;
    private int matchId;
    /**
     * Holds JSON text, not a status object; getMatchSid parses it on demand.
     */
    private String matchStatus;
    private int uts;
    private TeamsBean teams;
    private ResultBean result;
    private double eventOdd;
    private int regular;
    private int special;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getRegular() {
        return regular;
    }

    public void setRegular(int regular) {
        this.regular = regular;
    }

    public int getSpecial() {
        return special;
    }

    public void setSpecial(int special) {
        this.special = special;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventHashtag() {
        return eventHashtag;
    }

    public void setEventHashtag(String eventHashtag) {
        this.eventHashtag = eventHashtag;
    }

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

    public double getEventPool() {
        return eventPool;
    }

    public void setEventPool(double eventPool) {
        this.eventPool = eventPool;
    }

    public String getEventImageUrl() {
        return eventImageUrl;
    }

    public void setEventImageUrl(String eventImageUrl) {
        this.eventImageUrl = eventImageUrl;
    }

    public int getErrorImageIdx() {
        return errorImageIdx;
    }

    public void setErrorImageIdx(int errorImageIdx) {
        this.errorImageIdx = errorImageIdx;
    }

    public int getEventHostId() {
        return eventHostId;
    }

    public void setEventHostId(int eventHostId) {
        this.eventHostId = eventHostId;
    }

    public String getEventHostName() {
        return eventHostName;
    }

    public void setEventHostName(String eventHostName) {
        this.eventHostName = eventHostName;
    }

    public String getEventHostPhotoUrl() {
        return eventHostPhotoUrl;
    }

    public void setEventHostPhotoUrl(String eventHostPhotoUrl) {
        this.eventHostPhotoUrl = eventHostPhotoUrl;
    }

    public String getEventCreateOn() {
        return eventCreateOn;
    }

    public void setEventCreateOn(String eventCreateOn) {
        this.eventCreateOn = eventCreateOn;
    }

    public String getEventUpdateOn() {
        return eventUpdateOn;
    }

    public void setEventUpdateOn(String eventUpdateOn) {
        this.eventUpdateOn = eventUpdateOn;
    }

    public int getEventState() {
        return eventState;
    }

    public void setEventState(int eventState) {
        this.eventState = eventState;
    }

    public String getEventStartTime() {
        return eventStartTime;
    }

    public void setEventStartTime(String eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public String getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(String eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    /**
     * eventCategory and the getters that follow it have no matching setters, so these fields keep
     * whatever the object was filled with.
     */
    public int getEventCategory() {
        return eventCategory;
    }

    public int getMatchId() {
        return matchId;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    /**
     * Builds a new Gson and parses matchStatus on every call, then reads _id. For matchStatus
     * {"_id":6} the result is 6, and a missing _id key yields 0. A null or empty string makes
     * fromJson return null, and reading _id then throws NullPointerException.
     */
    public int getMatchSid() {
        Gson gson = new Gson();
        Match.StatusBean status = gson.fromJson(matchStatus, Match.StatusBean.class);
        return status._id;
    }

    public int getUts() {
        return uts;
    }

    public TeamsBean getTeams() {
        return teams;
    }

    public ResultBean getResult() {
        return result;
    }

    public double getEventOdd() {
        return eventOdd;
    }

    /**
     * Mirrors Match.TeamsBean field for field but is a distinct type, so moving data between the
     * two means copying each field.
     */
    public static class TeamsBean {
        public TBean home;
        public TBean away;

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
     * Same shape as Match.ResultBean, kept as a separate type; the ints read 0 until filled.
     */
    public static class ResultBean {
        public int home;
        public int away;
        public String winner;
    }
}
