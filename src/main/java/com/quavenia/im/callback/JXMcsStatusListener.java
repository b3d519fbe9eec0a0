/*
 * One callback naming the skillsId of the workgroup that went offline.
 */
package com.quavenia.im.callback;

/** Customer-service availability of a workgroup. */
public interface JXMcsStatusListener {
    void onMcsOffline(String skillsId);
}
