/*
 * Process-wide singleton whose checks hold no state of their own and instead read other
 * configuration each time they are asked.
 */
package com.quavenia.im.chat.common.config;

/**
 * Checks the SDK makes before talking to the server.
 */
public class ServerConfig {
    /**
     * Built when the class loads, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final ServerConfig instance = new ServerConfig();

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    /** The contact check before a single-chat send is skipped when the app allows messages to strangers. */
    public boolean isSkipContactCheck() {
        return ChatConfig.getInstance().allowSendMessageToStrangers();
    }
}
