/*
 * Holds one leaderboard row: a user's identity and display data, money figures, three mul counts
 * and a rank. Every field has a getter and a setter that store values unchecked. rank is also
 * public, so code may write it directly or through setRank, and both reach the same field.
 */
package com.dravatro.bullbear.model;

public class Leader {
    private int userId;
    private String userName;
    private String photoUrl;
    private String countryFlag;
    /**
     * netWorth, eventPool and gameScore are doubles, so sums of them can carry binary rounding;
     * for example, 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double netWorth;
    private double eventPool;
    private double gameScore;
    private int mul2;
    private int mul3;
    private int mul4;
    /**
     * Public while the other fields are private; nothing here computes it, so it stays 0 until
     * set.
     */
    public int rank;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

    public String getCountryFlag() {
        return countryFlag;
    }

    public void setCountryFlag(String countryFlag) {
        this.countryFlag = countryFlag;
    }

    public double getNetWorth() {
        return netWorth;
    }

    public void setNetWorth(double netWorth) {
        this.netWorth = netWorth;
    }

    public double getEventPool() {
        return eventPool;
    }

    public void setEventPool(double eventPool) {
        this.eventPool = eventPool;
    }

    public double getGameScore() {
        return gameScore;
    }

    public void setGameScore(double gameScore) {
        this.gameScore = gameScore;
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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
