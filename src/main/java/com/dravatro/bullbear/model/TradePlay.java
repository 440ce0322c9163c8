/*
 * Carries one play's display data as plain fields with paired accessors and no logic. The creation
 * time stays a String exactly as set and is never parsed, and net is a double that nothing here
 * limits to any sign or range.
 */
package com.dravatro.bullbear.model;

public class TradePlay {

    private String eventName;
    private String playCreateOn;
    private String eventHostName;
    private String eventHostPhotoUrl;
    private double net;
    private int playerNum;


    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getPlayCreateOn() {
        return playCreateOn;
    }

    /**
     * The parameter is named createOn but it is stored in playCreateOn, the field the getter
     * reads.
     */
    public void setPlayCreateOn(String createOn) {
        this.playCreateOn = createOn;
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

    public double getNet() {
        return net;
    }

    public void setNet(double net) {
        this.net = net;
    }

    public int getPlayerNum() {
        return playerNum;
    }

    public void setPlayerNum(int playerNum) {
        this.playerNum = playerNum;
    }

}
