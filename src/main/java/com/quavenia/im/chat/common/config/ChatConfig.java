/*
 * A process-wide singleton of mutable chat settings that other code reads at use time, so a setter
 * takes effect on the next read, for example through SdkConfig.getMessagePageSize. All flags start
 * false and the page size starts at 20. The file-size limits are fixed and have no setters.
 */
package com.quavenia.im.chat.common.config;

/**
 * App-side chat settings (JXImManager.Config): message page size, automatic acceptance of friends
 * and groups, strangers, local data, and the size limits of file messages (bytes).
 */
public class ChatConfig {
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int MB = 1024 * 1024;
    private static final ChatConfig instance = new ChatConfig();

    /**
     * Defaults to 20; the setter stores any int, 0 or negative included, without a check.
     */
    private int loadMessageSize = 20;
    private boolean addFriendAuto;
    private boolean joinPublicGroupAuto;
    private boolean joinGroupAutoByInvite;
    private boolean autoDeleteConversation;
    private boolean allowSendToStrangers;
    private boolean deleteLocalData;

    private ChatConfig() {
    }

    public static ChatConfig getInstance() {
        return instance;
    }

    /** Messages loaded per conversation page. */
    public int getLoadMessageSize() {
        return loadMessageSize;
    }

    public void setLoadMessageSize(int loadMessageSize) {
        this.loadMessageSize = loadMessageSize;
    }

    public boolean isAddFriendAuto() {
        return addFriendAuto;
    }

    public void setAddFriendAuto(boolean addFriendAuto) {
        this.addFriendAuto = addFriendAuto;
    }

    public boolean isJoinPublicGroupAuto() {
        return joinPublicGroupAuto;
    }

    public void setJoinPublicGroupAuto(boolean joinPublicGroupAuto) {
        this.joinPublicGroupAuto = joinPublicGroupAuto;
    }

    public boolean isJoinGroupAutoByInvite() {
        return joinGroupAutoByInvite;
    }

    public void setJoinGroupAutoByInvite(boolean joinGroupAutoByInvite) {
        this.joinGroupAutoByInvite = joinGroupAutoByInvite;
    }

    public boolean isAutoDeleteConversation() {
        return autoDeleteConversation;
    }

    public void setAutoDeleteConversation(boolean autoDeleteConversation) {
        this.autoDeleteConversation = autoDeleteConversation;
    }

    /** When true, single-chat messages to non-contacts are sent (ServerConfig skips the contact check). */
    public boolean allowSendMessageToStrangers() {
        return allowSendToStrangers;
    }

    public void setAllowSendToStrangers(boolean allowSendToStrangers) {
        this.allowSendToStrangers = allowSendToStrangers;
    }

    public boolean deleteLocalData() {
        return deleteLocalData;
    }

    public void setDeleteLocalData(boolean deleteLocalData) {
        this.deleteLocalData = deleteLocalData;
    }

    /**
     * 10 * MB = 10,485,760 bytes. Every limit is computed on each call and stays well inside int
     * range; the largest is 20,971,520.
     */
    public int getImageMaxSize() {
        return 10 * MB;
    }

    /**
     * 20 * MB = 20,971,520 bytes, the same limit that video uses.
     */
    public int getFileMaxSize() {
        return 20 * MB;
    }

    public int getVideoMaxSize() {
        return 20 * MB;
    }

    /**
     * 2 * MB = 2,097,152 bytes, the smallest limit.
     */
    public int getVoiceMaxSize() {
        return 2 * MB;
    }

    /** Longest video message, in seconds. */
    public int getVideoMsgDuration() {
        return 15;
    }
}
