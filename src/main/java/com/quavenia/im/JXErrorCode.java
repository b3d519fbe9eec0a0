/*
 * Turns Smack failures into the SDK's int codes. parseException unwraps a stanza error and hands
 * it to parseError, and classifies every other failure by its exception type.
 */
package com.quavenia.im;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/** Maps XMPP stanza errors and failed XMPP calls to SDK error codes. */
public class JXErrorCode {
    public static final int NOT_AUTHORIZED = 1001;
    public static final int NO_RESPONSE = 1002;
    public static final int SERVER_ERROR = 1005;
    public static final int MESSAGE_REJECTED = 1317;
    public static final int UNKNOWN = 9999;

    /** A refused message (blocked, not allowed, against policy) gives MESSAGE_REJECTED. */
    public static int parseError(XMPPError error) {
        // For example, not_allowed gives 1317, while item_not_found is not listed and falls
        // through to UNKNOWN 9999.
        switch (error.getCondition()) {
        case forbidden:
        case not_acceptable:
        case not_allowed:
        case policy_violation:
            return MESSAGE_REJECTED;
        case not_authorized:
            return NOT_AUTHORIZED;
        case remote_server_timeout:
            return NO_RESPONSE;
        case internal_server_error:
        case service_unavailable:
            return SERVER_ERROR;
        default:
            return UNKNOWN;
        }
    }

    /**
     * A failed XMPP call: the code of its stanza error, NO_RESPONSE when the server did not answer,
     * else NOT_AUTHORIZED (no usable connection).
     */
    public static int parseException(Exception e) {
        // Checked first, because only this exception carries the server's own error condition.
        if (e instanceof XMPPException.XMPPErrorException) {
            return parseError(((XMPPException.XMPPErrorException) e).getXMPPError());
        }
        // Any other exception, such as NotConnectedException, counts as NOT_AUTHORIZED 1001.
        return e instanceof SmackException.NoResponseException ? NO_RESPONSE : NOT_AUTHORIZED;
    }
}
