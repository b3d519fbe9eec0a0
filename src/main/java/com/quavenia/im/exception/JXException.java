/*
 * Base checked exception whose integer code lets callers branch on the cause, as HttpUtil does
 * with 401.
 */
package com.quavenia.im.exception;

/** Checked SDK exception; carries an SDK error code (0 when none was given). */
public class JXException extends Exception {
    /**
     * Stays 0 unless the two-argument constructor is used.
     */
    private int errorCode;

    public JXException() {
        super();
    }

    public JXException(String message) {
        super(message);
    }

    public JXException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
