package com.dravatro.bullbear.model;

/**
 * The market that stock events are played on, from market/getCurrMarket.
 */
public class Market {

    /**
     * A change of id means a new market; the play chart starts over.
     */
    private int marketId;
    /**
     * One of FTSE, HSI, IXIC, BT: the key into Params.logos and Params.bgs.
     */
    private String marketLabel;
    /**
     * Sent as the symbol of the index calls.
     */
    private String marketSymbol;
    /**
     * Echoed back when a play begins.
     */
    private double marketParam;

    public int getMarketId() {
        return marketId;
    }

    public String getMarketLabel() {
        return marketLabel;
    }

    public String getMarketSymbol() {
        return marketSymbol;
    }

    public double getMarketParam() {
        return marketParam;
    }
}
