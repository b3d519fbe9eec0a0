/*
 * A plain holder filled by one setter per server field, with a few getters that turn fields into
 * booleans. An int flag counts as on only when it is exactly 1, so 0, 2 or -1 are off. A SendLimit
 * value counts only when it is exactly the string "true". The two SendLimit objects are final and
 * created with the instance, so their getters never return null and callers fill them through
 * their setters.
 */
package com.quavenia.im.chat.common.config;

/**
 * The app's customer-service settings as the server's developer config gives them
 * (JXConfigManager.fetchDeveloperConfig); flags are 1 = on. A fresh instance has everything off.
 */
public class DeveloperConfig {
    private int timeOutNotifyFlag;
    private int timeOutInterval;
    private int maxRoomNum;
    private int maxRoomUsersNum;
    private int agentAccessType;
    private int satisfyNotifyFlag;
    private int robotFlag;
    private String agentHeadImg;
    private int offlineReceptionFlag;
    private int rbtAutoTransferNum;
    private String recallMsg;
    private int visitorSatisfyFlag;
    private int endSessionSatisfyFlag;
    private int prepareFlag;
    private int agentSendLimit;
    private int visitorSendLimit;
    private int sessionForceCloseFlag;
    private int orderEditClosed;
    private int orderUploadFile;
    private int orderAttachSize;
    private int ccOutsideMode;
    /**
     * Separate from the int agentSendLimit: setAgentSendLimit changes only the int, never this
     * object.
     */
    private final SendLimit agentSendLimit2 = new SendLimit();
    /**
     * Behind isEmoticonEnabled, isFileEnabled and getMediaPermission; the agent's limits are never
     * consulted by those getters.
     */
    private final SendLimit visitorSendLimit2 = new SendLimit();

    /** What one side may send: emoticons, screen cuts, files, audio, video ("true" = allowed). */
    public static class SendLimit {
        private String canEmotion;
        private String canCut;
        private String canFile;
        private String canAudio;
        private String canVideo;

        public void setCanEmotion(String canEmotion) { this.canEmotion = canEmotion; }
        public void setCanCut(String canCut) { this.canCut = canCut; }
        public void setCanFile(String canFile) { this.canFile = canFile; }
        public void setCanAudio(String canAudio) { this.canAudio = canAudio; }
        public void setCanVideo(String canVideo) { this.canVideo = canVideo; }

        /**
         * Return the raw string, null if never set; callers do their own comparison.
         */
        public String getAudio() { return canAudio; }
        public String getVideo() { return canVideo; }
    }

    public String getHeadImgUrl() { return agentHeadImg; }
    /**
     * Reads visitorSatisfyFlag only; satisfyNotifyFlag and endSessionSatisfyFlag do not affect it.
     */
    public boolean isSatisfactionOpen() { return visitorSatisfyFlag == 1; }
    /**
     * Reads the same prepareFlag as isChatStateEnabled, so the two always agree.
     */
    public boolean isPrepareMsgFlagOpen() { return prepareFlag == 1; }
    /** Typing states (with the text being typed) go to the agent only when the prepare-message preview is on. */
    public boolean isChatStateEnabled() { return prepareFlag == 1; }
    /**
     * For example, after getVisitorSendLimit2().setCanEmotion("true") this returns true; "yes"
     * would still give false.
     */
    public boolean isEmoticonEnabled() { return "true".equals(visitorSendLimit2.canEmotion); }
    public boolean isFileEnabled() { return "true".equals(visitorSendLimit2.canFile); }
    /** The visitor's media permissions. */
    public SendLimit getMediaPermission() { return visitorSendLimit2; }
    public boolean isResponseTimeoutEnabled() { return timeOutNotifyFlag == 1; }
    /** Seconds an agent may take to answer before a response timeout is recorded. */
    public int getResponseTimeout() { return timeOutInterval; }
    public SendLimit getAgentSendLimit2() { return agentSendLimit2; }
    public SendLimit getVisitorSendLimit2() { return visitorSendLimit2; }

    /**
     * Every setter stores its value as given, with no range check.
     */
    public void setTimeOutNotifyFlag(int timeOutNotifyFlag) { this.timeOutNotifyFlag = timeOutNotifyFlag; }
    public void setTimeOutInterval(int timeOutInterval) { this.timeOutInterval = timeOutInterval; }
    public void setMaxRoomNum(int maxRoomNum) { this.maxRoomNum = maxRoomNum; }
    public void setMaxRoomUsersNum(int maxRoomUsersNum) { this.maxRoomUsersNum = maxRoomUsersNum; }
    public void setAgentAccessType(int agentAccessType) { this.agentAccessType = agentAccessType; }
    public void setSatisfyNotifyFlag(int satisfyNotifyFlag) { this.satisfyNotifyFlag = satisfyNotifyFlag; }
    public void setRobotFlag(int robotFlag) { this.robotFlag = robotFlag; }
    public void setAgentHeadImg(String agentHeadImg) { this.agentHeadImg = agentHeadImg; }
    public void setOfflineReceptionFlag(int offlineReceptionFlag) { this.offlineReceptionFlag = offlineReceptionFlag; }
    public void setRbtAutoTransferNum(int rbtAutoTransferNum) { this.rbtAutoTransferNum = rbtAutoTransferNum; }
    public void setRecallMsg(String recallMsg) { this.recallMsg = recallMsg; }
    public void setVisitorSatisfyFlag(int visitorSatisfyFlag) { this.visitorSatisfyFlag = visitorSatisfyFlag; }
    public void setEndSessionSatisfyFlag(int endSessionSatisfyFlag) { this.endSessionSatisfyFlag = endSessionSatisfyFlag; }
    public void setPrepareFlag(int prepareFlag) { this.prepareFlag = prepareFlag; }
    public void setAgentSendLimit(int agentSendLimit) { this.agentSendLimit = agentSendLimit; }
    public void setVisitorSendLimit(int visitorSendLimit) { this.visitorSendLimit = visitorSendLimit; }
    public void setSessionForceCloseFlag(int sessionForceCloseFlag) { this.sessionForceCloseFlag = sessionForceCloseFlag; }
    public void setOrderEditClosed(int orderEditClosed) { this.orderEditClosed = orderEditClosed; }
    public void setOrderUploadFile(int orderUploadFile) { this.orderUploadFile = orderUploadFile; }
    public void setOrderAttachSize(int orderAttachSize) { this.orderAttachSize = orderAttachSize; }
    public void setCcOutsideMode(int ccOutsideMode) { this.ccOutsideMode = ccOutsideMode; }
}
