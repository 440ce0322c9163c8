/*
 * Bundles an Event, an Adv and a viewType int, all public and set by the constructor without
 * checks.
 */
package com.dravatro.bullbear.model;

public class MyEvent {
    public Event event;
    public Adv adv;
    public int viewType;

    public MyEvent(Event event, Adv adv, int viewType) {
        this.event = event;
        this.adv = adv;
        this.viewType = viewType;
    }
}
