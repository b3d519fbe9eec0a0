package com.quavenia.im.chat.common.entity;

/**
 * A group chat the user belongs to.
 */
public class JXGroupChat {
    private final String id;
    private final String subject;

    public JXGroupChat(String id, String subject) {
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
