package com.quavenia.im;

import org.jivesoftware.smack.packet.XMPPError;

/** Maps XMPP stanza errors to SDK error codes. */
public class JXErrorCode {
    public static final int NOT_AUTHORIZED = 1001;
    public static final int NO_RESPONSE = 1002;
    public static final int SERVER_ERROR = 1005;
    public static final int MESSAGE_REJECTED = 1317;
    public static final int UNKNOWN = 9999;

    /** A refused message (blocked, not allowed, against policy) gives MESSAGE_REJECTED. */
    public static int parseError(XMPPError error) {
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
}
