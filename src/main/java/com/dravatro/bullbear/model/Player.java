/*
 * Holds a user's account data: social ids, names, photo, email, token, net worth and timestamps,
 * readable through getters only. checked is the one writable field and starts false.
 */
package com.dravatro.bullbear.model;

public class Player {
    private int userId;
    private String fbId;
    private String twId;
    private String twName;
    private String userName;
    private String photoUrl;
    private String email;
    private String token;
    private int taught;
    private double netWorth;
    private String createOn;
    private String updateOn;
    /**
     * A boxed Boolean, so setChecked(null) is accepted; using getChecked() as a plain boolean then
     * throws NullPointerException.
     */
    private Boolean checked = false;

    public int getUserId() {
        return userId;
    }

    public String getFbId() {
        return fbId;
    }

    public String getTwId() {
        return twId;
    }

    public String getTwName() {
        return twName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public int getTaught() {
        return taught;
    }

    public double getNetWorth() {
        return netWorth;
    }

    public String getCreateOn() {
        return createOn;
    }

    public String getUpdateOn() {
        return updateOn;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
