/*
 * Reserves the audio/video call hook; init always throws UnsupportedOperationException, whatever
 * connection it is given.
 */
package com.quavenia.im.chat.manager;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/** Audio/video call plug-in point; no such module is installed, so JXEntityFactory.getCall() gives null. */
public class JXCall {
    public void init(XMPPTCPConnection connection) {
        throw new UnsupportedOperationException("audio/video calls are not installed");
    }
}
