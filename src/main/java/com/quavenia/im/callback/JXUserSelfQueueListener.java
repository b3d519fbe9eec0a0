/*
 * Three callbacks keyed by the workgroup's skillsId: status changes, queue position updates, and
 * the end of the queue or session.
 */
package com.quavenia.im.callback;

/** The user's own customer-service queue and session state, per workgroup (skillsId). */
public interface JXUserSelfQueueListener {
    /** status 1-6; extra is a nickname or subject, or null. */
    void onUserSelfStatus(String skillsId, int status, String extra);

    /**
     * position is the user's current place in that workgroup's queue.
     */
    void onUserSelfQueueUpdate(String skillsId, int position);

    /** code 1820-1823, 1832-1834: why the queue or session ended. */
    void onEnded(String skillsId, int code);
}
