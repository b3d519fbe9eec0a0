/*
 * Holds one group chat's details as reported by the server. All fields are fixed at construction
 * except the subject, which setSubject can replace later.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

/**
 * A group chat as the server describes it; members only when the details were asked with them.
 */
public class JXGroupChat {
    private final String id;
    /**
     * Volatile, so a rename through setSubject on one thread is seen by readers on other threads
     * without locking.
     */
    private volatile String subject;
    private final String description;
    private final String owner;
    private final boolean publicGroup;
    private final boolean needApproval;
    /**
     * Stored as the list passed in, not copied, so changes to that list show through getMembers.
     */
    private final List<JXMember> members;

    public JXGroupChat(String id, String subject, String description, String owner, boolean publicGroup,
            boolean needApproval, List<JXMember> members) {
        this.id = id;
        this.subject = subject;
        this.description = description;
        this.owner = owner;
        this.publicGroup = publicGroup;
        this.needApproval = needApproval;
        this.members = members;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    /** Username of the owner. */
    public String getOwner() {
        return owner;
    }

    public boolean isPublic() {
        return publicGroup;
    }

    /** Joining this public group needs the owner's approval (applyJoin). */
    public boolean isNeedApproval() {
        return needApproval;
    }

    public List<JXMember> getMembers() {
        return members;
    }
}
