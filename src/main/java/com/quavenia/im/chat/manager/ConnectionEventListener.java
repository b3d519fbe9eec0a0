/*
 * Turns Smack connection callbacks into calls on the SDK's managers: each callback logs, then
 * calls the MessageChatManager and WorkgroupSessionManager singletons in a fixed order. On either
 * kind of close, messages still sending are failed before the app is told of the disconnect, so
 * the app sees their final state. Only a clean close also ends the customer-service session. The
 * reconnect countdown is reduced to one notification per attempt through attemptTold.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Turns the XMPP connection's events into the SDK's: lost links fail the messages still sending
 * and tell the app (code DISCONNECTED); each authentication lets the customer-service session be
 * resumed; reconnect attempts and successes are told to the app.
 */
public class ConnectionEventListener implements ConnectionListener {
    /** Reason given to JXConnectionListener.onDisconnectioned: the link to the server is gone. */
    static final int DISCONNECTED = 1001;

    private final String tag = "connlst";

    @Override
    public void connected(XMPPConnection connection) {
        JXLog.d(JXLog.Module.login, tag, "connected", "connected to " + connection.getHost());
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        JXLog.d(JXLog.Module.login, tag, "auth", "authenticated, resumed=" + resumed);
        // Runs on every authentication, resumed or not, so the customer-service session is checked
        // again after each reconnect.
        WorkgroupSessionManager.getInstance().checkSession(connection);
    }

    /** Only closes made by the SDK outside logout reach here (logout removes this listener first). */
    @Override
    public void connectionClosed() {
        JXLog.i(JXLog.Module.login, tag, "closed", "connection closed");
        // Failing the pending sends comes before notifyDisconnected, so the app is told after
        // those messages are marked.
        MessageChatManager.getInstance().markSendingAsFailed();
        WorkgroupSessionManager.getInstance().onConnectionClosed();
        MessageChatManager.getInstance().notifyDisconnected(DISCONNECTED);
    }

    /** Customer-service sessions are kept, so that checkSession rejoins them after reconnecting. */
    @Override
    public void connectionClosedOnError(Exception e) {
        JXLog.e(JXLog.Module.login, tag, "closed", "connection closed on error: " + e.getMessage(), e);
        MessageChatManager.getInstance().markSendingAsFailed();
        MessageChatManager.getInstance().notifyDisconnected(DISCONNECTED);
    }

    @Override
    public void reconnectionSuccessful() {
        JXLog.i(JXLog.Module.login, tag, "reconn", "reconnected");
        MessageChatManager.getInstance().notifyConnected();
    }

    /** Whether the app was told of the attempt the countdown has reached. */
    private boolean attemptTold;

    /** Smack counts down every second; 0 means the attempt starts now (Smack gives 0 twice: tell it once). */
    @Override
    public void reconnectingIn(int seconds) {
        // Countdown 3, 2, 1 clears the flag; the first 0 notifies and sets it; a second 0 is
        // skipped; the next attempt's countdown above 0 clears it again.
        if (seconds > 0) {
            attemptTold = false;
        } else if (!attemptTold) {
            attemptTold = true;
            MessageChatManager.getInstance().notifyReconnecting();
        }
    }

    @Override
    public void reconnectionFailed(Exception e) {
        JXLog.e(JXLog.Module.login, tag, "reconn", "reconnect failed: " + e.getMessage(), e);
    }
}
