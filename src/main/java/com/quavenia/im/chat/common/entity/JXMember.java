/*
 * Immutable value describing one member or blacklist entry: username, group nickname, role string
 * and an integer message policy, all set in the constructor and only read afterwards.
 */
package com.quavenia.im.chat.common.entity;

/**
 * A member of a group chat, or an entry of its blacklist (role "outcast").
 */
public class JXMember {
    private final String username;
    private final String nickname;
    /**
     * Kept as a plain string; nothing here checks it against the listed roles.
     */
    private final String role;
    private final int messagePolicy;

    public JXMember(String username, String nickname, String role, int messagePolicy) {
        this.username = username;
        this.nickname = nickname;
        this.role = role;
        this.messagePolicy = messagePolicy;
    }

    public String getUsername() {
        return username;
    }

    /** The member's nickname in the group, or null. */
    public String getNickname() {
        return nickname;
    }

    /** owner, admin, member or outcast. */
    public String getRole() {
        return role;
    }

    /** One of JXImManager.GroupChat.MESSAGE_POLICY_*. */
    public int getMessagePolicy() {
        return messagePolicy;
    }
}
