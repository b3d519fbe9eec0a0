/*
 * Wraps Smack's per-connection PingManager so the caller can switch periodic pings on and off.
 */
package com.quavenia.im.chat.manager;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Keeps the XMPP link alive while started: Smack's PingManager pings the server whenever nothing
 * was received for PING_INTERVAL seconds, so a dead link surfaces as a connection error.
 */
final class JXSmartHeartBeat {
    private static final int PING_INTERVAL = 60;

    private PingManager pingManager;

    static JXSmartHeartBeat create() {
        return new JXSmartHeartBeat();
    }

    boolean isInited() {
        return pingManager != null;
    }

    /** Binds to a connection; null (no connection yet) leaves it uninitialised. */
    void onInit(XMPPTCPConnection connection) {
        pingManager = connection == null ? null : PingManager.getInstanceFor(connection);
    }

    /**
     * Needs onInit with a non-null connection first; isInited tells callers whether that has
     * happened.
     */
    void start() {
        pingManager.setPingInterval(PING_INTERVAL);
    }

    /**
     * An interval of -1 turns PingManager's periodic pings off; calling stop before onInit does
     * nothing.
     */
    void stop() {
        if (pingManager != null) {
            pingManager.setPingInterval(-1);
        }
    }
}
