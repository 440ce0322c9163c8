/*
 * Holds one game's code and name as plain strings, set and read through paired accessors with no
 * checks, so either may stay null.
 */
package com.dravatro.bullbear.model;

public class CQ9GameList {
    private String gamecode;
    private String gamename;

    public void setGameCode(String gamecode) {
        this.gamecode = gamecode;
    }

    public void setGameName(String gamename) {
        this.gamename = gamename;
    }

    public String getGameCode() {
        return gamecode;
    }

    public String getGameName() {
        return gamename;
    }
}
