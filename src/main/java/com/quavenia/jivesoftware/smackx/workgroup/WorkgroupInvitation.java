/*
 * Carries Smack's invitation fields plus a type, which invitationFrom takes from the invite's
 * reason text and getType returns unchanged.
 */
package com.quavenia.jivesoftware.smackx.workgroup;

/**
 * Smack's workgroup invitation plus its type ("recall" re-attaches a session that is already
 * running; see WorkGroupManager for where it travels).
 */
public class WorkgroupInvitation extends org.jivesoftware.smackx.workgroup.WorkgroupInvitation {

    private final String type;

    public WorkgroupInvitation(String invitee, String room, String workgroup, String sessionId, String body, String sender, String type) {
        super(invitee, room, workgroup, sessionId, body, sender);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
