/*
 * Holds one user's profile, linked accounts, settings, referral link and leaderboard figures as
 * plain fields, each with a getter and a setter and no logic. No setter validates or derives
 * anything, so a field left unset stays at its Java default: zero for numbers and null for
 * strings. Rank, total and weekly figures are independent values, and callers must keep them
 * consistent themselves.
 */
package com.dravatro.bullbear.model;

public class User {

    /**
     * An int, so an unset user reads as 0 rather than null.
     */
    private int userId;
    /**
     * fbId, twId and twName are separate strings, and any of them may be null, since nothing here
     * requires one to be set.
     */
    private String fbId;
    private String twId;
    private String twName;
    private String userName;
    private String photoUrl;
    private String email;
    /**
     * Stored and returned as given; this class neither generates nor checks it.
     */
    private String token;
    private int taught;
    /**
     * A double, so repeated arithmetic on it can pick up binary rounding error, and nothing here
     * rounds it.
     */
    private double netWorth;
    /**
     * createOn and updateOn are raw strings with no format parsed or enforced, and updateOn is
     * never refreshed by this class.
     */
    private String createOn;
    private String updateOn;
    /**
     * mul2, mul3, mul4 and userNotifyOn are ints, not booleans, and no setter restricts them to 0
     * or 1 or to any other range.
     */
    private int mul2;
    private int mul3;
    private int mul4;
    private int userNotifyOn;
    private int countryId;
    /**
     * Kept apart from countryId, so setting one does not update the other.
     */
    private String countryFlag;
    /**
     * referCode and referrerId are independent: the code is a string and the referrer an int id
     * that reads 0 when unset.
     */
    private String referCode;
    private int referrerId;
    /**
     * Each rank and total pair is stored as given, and nothing keeps a rank between 1 and its
     * total. For example, setGlobalRank(5) is accepted while globalTotal is 3.
     */
    private int globalTotal;
    private int globalRank;

    private int friendTotal;
    private int friendRank;

    private int weeklyTotal;
    private int weeklyRank;
    /**
     * weeklyProfit is not computed from weeklyGain and weeklyLoss. With gain 10.0 and loss 4.0,
     * profit stays whatever its setter last received.
     */
    private double weeklyProfit;
    private double weeklyGain;
    private double weeklyLoss;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getTwId() {
        return twId;
    }

    public void setTwId(String twId) {
        this.twId = twId;
    }

    public String getTwName() {
        return twName;
    }

    public void setTwName(String twName) {
        this.twName = twName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getTaught() {
        return taught;
    }

    public void setTaught(int taught) {
        this.taught = taught;
    }

    public double getNetWorth() {
        return netWorth;
    }

    public void setNetWorth(double netWorth) {
        this.netWorth = netWorth;
    }

    public String getCreateOn() {
        return createOn;
    }

    public void setCreateOn(String createOn) {
        this.createOn = createOn;
    }

    public String getUpdateOn() {
        return updateOn;
    }

    public void setUpdateOn(String updateOn) {
        this.updateOn = updateOn;
    }

    public int getMul2() {
        return mul2;
    }

    public void setMul2(int mul2) {
        this.mul2 = mul2;
    }

    public int getMul3() {
        return mul3;
    }

    public void setMul3(int mul3) {
        this.mul3 = mul3;
    }

    public int getMul4() {
        return mul4;
    }

    public void setMul4(int mul4) {
        this.mul4 = mul4;
    }

    public int getUserNotifyOn() {
        return userNotifyOn;
    }

    public void setUserNotifyOn(int userNotifyOn) {
        this.userNotifyOn = userNotifyOn;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryFlag() {
        return countryFlag;
    }

    public void setCountryFlag(String countryFlag) {
        this.countryFlag = countryFlag;
    }

    public String getReferCode() {
        return referCode;
    }

    public void setReferCode(String referCode) {
        this.referCode = referCode;
    }

    public int getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(int referrerId) {
        this.referrerId = referrerId;
    }

    public int getGlobalTotal() {
        return globalTotal;
    }

    public void setGlobalTotal(int globalTotal) {
        this.globalTotal = globalTotal;
    }

    public int getGlobalRank() {
        return globalRank;
    }

    public void setGlobalRank(int globalRank) {
        this.globalRank = globalRank;
    }

    public int getFriendTotal() {
        return friendTotal;
    }

    public void setFriendTotal(int friendTotal) {
        this.friendTotal = friendTotal;
    }

    public int getFriendRank() {
        return friendRank;
    }

    public void setFriendRank(int friendRank) {
        this.friendRank = friendRank;
    }

    public int getWeeklyTotal() {
        return weeklyTotal;
    }

    public void setWeeklyTotal(int weeklyTotal) {
        this.weeklyTotal = weeklyTotal;
    }

    public int getWeeklyRank() {
        return weeklyRank;
    }

    public void setWeeklyRank(int weeklyRank) {
        this.weeklyRank = weeklyRank;
    }

    public double getWeeklyProfit() {
        return weeklyProfit;
    }

    public void setWeeklyProfit(double weeklyProfit) {
        this.weeklyProfit = weeklyProfit;
    }

    public double getWeeklyGain() {
        return weeklyGain;
    }

    public void setWeeklyGain(double weeklyGain) {
        this.weeklyGain = weeklyGain;
    }

    public double getWeeklyLoss() {
        return weeklyLoss;
    }

    public void setWeeklyLoss(double weeklyLoss) {
        this.weeklyLoss = weeklyLoss;
    }

}
