/*
 * Immutable pair of a chatroom's id and subject, set once in the constructor and only read
 * afterwards; ChatroomDao stores these by id.
 */
package com.quavenia.im.chat.common.entity;

/**
 * A chatroom the user knows of.
 */
public class JXChatroom {
    private final String id;
    private final String subject;

    public JXChatroom(String id, String subject) {
        this.id = id;
        this.subject = subject;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }
}
