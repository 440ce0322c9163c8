/*
 * Describes one user's entry into an event: its own ids and score, plus event details such as
 * name, pool, host, state and times. Each field is a plain value with a getter and a setter. It
 * keeps its own copies of these values with no reference to an Event object, so updating an Event
 * does not change a Game built from it, or the reverse. Setters do no checks, so nulls, negatives
 * and any int code are stored as given.
 */
package com.dravatro.bullbear.model;

public class Game {
    /**
     * gameId, eventId, userId and marketId are bare ints; nothing here checks that they refer to
     * existing records, and unset they read 0.
     */
    private int gameId;
    private int eventId;
    private int userId;
    private double gameScore;
    private int marketId;
    private String eventName;
    private String eventDesc;
    private double eventPool;
    private String eventImageUrl;
    private int eventHostId;
    private String eventHostName;
    private String eventHostPhotoUrl;
    private int eventState;
    /**
     * Start and end times are strings with no parsing, so comparing or sorting them depends on the
     * format they arrive in.
     */
    private String eventStartTime;
    private String eventEndTime;
    /**
     * An int rather than a boolean, so any value is kept as given and callers decide how to read
     * it.
     */
    private int gameNotifyOn;
    /**
     * An explicit 0 equals the int default; it is what remains when no value is supplied.
     */
    private int eventType = 0;
    private int special;
    private int regular;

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

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public double getGameScore() {
        return gameScore;
    }

    public void setGameScore(double gameScore) {
        this.gameScore = gameScore;
    }

    public int getMarketId() {
        return marketId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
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

    public int getEventHostId() {
        return eventHostId;
    }

    public void setEventHostId(int eventHostId) {
        this.eventHostId = eventHostId;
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

    public int getGameNotifyOn() {
        return gameNotifyOn;
    }

    public void setGameNotifyOn(int gameNotifyOn) {
        this.gameNotifyOn = gameNotifyOn;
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

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

}
