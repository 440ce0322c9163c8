package com.dravatro.bullbear.model;

/**
 * The address of a CQ9 game, from game/cq9/{gameCode}.
 */
public class CQ9Url {

    private String url;

    public String getUrl() {
        return url;
    }
}
