/*
 * Queue events for any workgroup: joinedQueue comes from Workgroup.joinQueue, and the other three
 * come from WorkGroupManager's message listener.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

/** Smack's QueueListener with the workgroup JID (appKey_skill@workgroup.domain) first. */
public interface WorkGroupQueueListener {

    void queueWaitTimeUpdated(String workgroupJid, int seconds);

    void queuePositionUpdated(String workgroupJid, int position);

    void joinedQueue(String workgroupJid);

    void departedQueue(String workgroupJid);
}
