package com.dravatro.bullbear.model;

/**
 * One price of the market index, from index/getCurrent and index/getHistory.
 */
public class MyIndex {

    private double price;
    /**
     * UTC time of the price, yyyy-MM-dd HH:mm:ss.
     */
    private String indexUpdateOn;

    public double getPrice() {
        return price;
    }

    public String getIndexUpdateOn() {
        return indexUpdateOn;
    }
}
