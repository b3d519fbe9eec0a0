/*
 * Maps each named message attribute to the short string key used in a JXMessage attributes table,
 * and defines string constants beside them. value() returns that key, for example SENDER_NICKNAME
 * gives "snick".
 */
package com.quavenia.im.chat.common.message;

public enum JXMessageAttribute {
    /**
     * 业务ID
     */
    SKILLS_ID("skillsId"),
    /**
     * 自定义键值
     */
    TYPE("type"),
    /**
     * isFromMcsAgent reads this key and compares its value with "mcs", and ROBOT is read as a
     * Boolean by fromRobot.
     */
    APP_NAME("app"),
    /**
     * 消息发送者的昵称
     */
    SENDER_NICKNAME("snick"),
    /**
     * 消息接收者的昵称
     */
    RECEIVER_NICKNAME("rnick"),
    /**
     * 会议邀请
     */
    CONFERENCE_CALL("confcall"),

    KEY_USER("user"),

    ROBOT("robot");

    /**
     * 表示欢迎消息
     */
    public static final String TYPE_VALUE_WELCOME = "W";
    
    /**
     * 表示会话结束
     */
    public static final String TYPE_VALUE_ENDED = "E";

    /**
     * 表示离线消息
     */
    public static final String TYPE_VALUE_OFFLINE = "O";
    
    /**
     * 表示会话已评价
     */
    public static final String TYPE_VALUE_EVALUATED = "K";
    
    /**
     * 表示座席端自动关闭会话
     */
    public static final String TYPE_VALUE_AUTO_CLOSE_FOR_AGENT = "ACFA";
    
    /**
     * 表示用户端自动关闭会话
     */
    public static final String TYPE_VALUE_AUTO_CLOSE_FOR_VISITOR = "ACFV";
    
    private String value;

    private JXMessageAttribute(String value) {
        this.value = value;
    }

    public final String value() {
        return value;
    }
}
