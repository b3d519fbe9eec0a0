/*
 * WorkGroupManager calls every registered listener for each invitation found in an incoming
 * message.
 */
package com.quavenia.jivesoftware.smackx.workgroup;

/** Invitations into a customer-service session room, from any workgroup of the connection. */
public interface WorkgroupInvitationListener {

    void invitationReceived(WorkgroupInvitation invitation);
}
