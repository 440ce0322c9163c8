/*
 * Holds one notification's fields as private values with getters only. It has no constructor or
 * setters, so its values can only be set by reflection, the way Params.gson fills the app's other
 * models. Flags and ids are ints and times are strings, so callers compare and parse them.
 */
package com.dravatro.bullbear.model;

/**
 * One entry of notify/getNotifyList. type is one of the Params.NOTIFY_* codes.
 */
public class Notification {

    private int notifId;
    private int type;
    /**
     * 0 while unread.
     */
    private int read;
    /**
     * These are primitives, so a value absent from the JSON reads as 0 rather than null.
     */
    private int senderId;
    private int eventId;
    /**
     * 1 once the offer has been redeemed.
     */
    private int consumed;
    private String title;
    private String message;
    private String userName;
    private String photoUrl;
    private String imageUrl;
    private String companyName;
    /**
     * UTC time, yyyy-MM-dd HH:mm:ss.
     */
    private String notifCreateOn;

    public int getNotifId() {
        return notifId;
    }

    public int getType() {
        return type;
    }

    public int getRead() {
        return read;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getEventId() {
        return eventId;
    }

    public int getConsumed() {
        return consumed;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getNotifCreateOn() {
        return notifCreateOn;
    }
}
