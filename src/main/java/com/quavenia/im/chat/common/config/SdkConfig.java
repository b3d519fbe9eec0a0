/*
 * A singleton that derives internal values from the app's settings on every call instead of
 * caching them, so a later setLoadMessageSize takes effect on the next page read.
 */
package com.quavenia.im.chat.common.config;

/**
 * SDK-internal settings derived from the app's settings.
 */
public class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return instance;
    }

    /** Messages read per conversation from the database: the app's load size (ChatConfig). */
    public int getMessagePageSize() {
        return ChatConfig.getInstance().getLoadMessageSize();
    }
}
