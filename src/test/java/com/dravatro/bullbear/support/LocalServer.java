package com.dravatro.bullbear.support;

import stubserver.GameServer;

/**
 * The stand-in server, one per test JVM, outside Robolectric's sandboxes (AppRunner keeps this
 * package and stubserver out of them), so that every test class talks to the same server.
 */
public final class LocalServer {

    private static GameServer server;

    /**
     * Starts the server on a free port the first time and points the app at it.
     */
    public static synchronized GameServer get() {
        if (server == null) {
            server = GameServer.start(0);
            System.setProperty("bullbear.host", server.url());
        }
        return server;
    }
}
