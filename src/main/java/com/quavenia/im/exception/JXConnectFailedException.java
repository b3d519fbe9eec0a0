/*
 * JXException that carries only a message, so getErrorCode returns 0.
 */
package com.quavenia.im.exception;

/** The connection to the XMPP server could not be made. */
public class JXConnectFailedException extends JXException {
    public JXConnectFailedException(String message) {
        super(message);
    }
}
