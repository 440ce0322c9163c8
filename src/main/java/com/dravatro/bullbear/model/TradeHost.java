/*
 * Holds one event's numbers and state as plain fields, each with a getter and a setter, and no
 * logic of its own. Nothing checks or links the values: gain, loss and the two pools are
 * independent doubles, and eventState and eventId are bare ints whose ranges this class does not
 * limit.
 */
package com.dravatro.bullbear.model;

public class TradeHost {

    private double gain;
    private double loss;
    private String eventName;
    private int eventState;
    private int eventId;
    private double eventPool;
    /**
     * Kept apart from eventPool, and no setter here copies one into the other, so each must be set
     * on its own.
     */
    private double originalPool;
    private int playerNum;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }


    public double getEventPool() {
        return eventPool;
    }

    public void setEventPool(double eventPool) {
        this.eventPool = eventPool;
    }

    public double getOriginalPool() {
        return originalPool;
    }

    public void setOriginalPool(double originalPool) {
        this.originalPool = originalPool;
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public double getLoss() {
        return loss;
    }

    public void setLoss(double loss) {
        this.loss = loss;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getEventState() {
        return eventState;
    }

    public void setEventState(int eventState) {
        this.eventState = eventState;
    }

    public int getPlayerNum() {
        return playerNum;
    }

    public void setPlayerNum(int playerNum) {
        this.playerNum = playerNum;
    }

}
