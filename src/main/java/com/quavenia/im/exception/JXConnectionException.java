/*
 * JXException that carries only a message; getErrorCode therefore returns 0.
 */
package com.quavenia.im.exception;

/** The XMPP connection is missing or unusable. */
public class JXConnectionException extends JXException {
    public JXConnectionException(String message) {
        super(message);
    }
}
