package com.quavenia.im.chat.common.config;

/**
 * Client-side settings of the SDK's XMPP connection.
 */
public class ClientConfig {
    /** XMPP resource the SDK binds and logs in with. */
    public static final String resource = "android";
}
