/*
 * Three callbacks: connected, disconnected with a code, and reconnecting.
 */
package com.quavenia.im.callback;

/** State changes of the XMPP connection. */
public interface JXConnectionListener {
    void onConnected();

    void onDisconnectioned(int code);

    void onReconnecting();
}
