/*
 * One callback giving the group, its new subject and who set it.
 */
package com.quavenia.im.callback;

/** Implemented by the app: a member changed a group's subject. */
public interface GroupSubjectEventListener {

    void onSubjectChanged(String groupId, String subject, String username);
}
