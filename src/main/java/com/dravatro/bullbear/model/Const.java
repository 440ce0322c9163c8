/*
 * Holds tuning values whose defaults sit in the field initializers: three price factors and three
 * minimum prices numbered 2 to 4, a tool cap and an entry limit. There are getters and no setters,
 * so the values change only if something fills the fields reflectively, as JSON libraries do.
 * cutoffDate and giftName start null.
 */
package com.dravatro.bullbear.model;

public class Const {
    private double priceMul2 = 0.01;
    private double priceMul3 = 0.04;
    private double priceMul4 = 0.09;
    private int minPriceMul2 = 1500;
    private int minPriceMul3 = 2250;
    private int minPriceMul4 = 3000;
    private int maxNumTool = 8;
    private double playEnterLimit = 0.2;
    private String cutoffDate;
    private String giftName;

    public double getPriceMul2() {
        return priceMul2;
    }

    public double getPriceMul3() {
        return priceMul3;
    }

    public double getPriceMul4() {
        return priceMul4;
    }

    public int getMinPriceMul2() {
        return minPriceMul2;
    }

    public int getMinPriceMul3() {
        return minPriceMul3;
    }

    public int getMinPriceMul4() {
        return minPriceMul4;
    }

    public int getMaxNumTool() {
        return maxNumTool;
    }

    public double getPlayEnterLimit() {
        return playEnterLimit;
    }

    public String getCutoffDate() {
        return cutoffDate;
    }

    public String getGiftName() {
        return giftName;
    }
}
