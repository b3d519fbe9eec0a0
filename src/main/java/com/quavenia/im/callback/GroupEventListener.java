/*
 * Events about the user's own membership, keyed by group id; kicks and blacklisting name the
 * operator who acted, while disbanding names no one.
 */
package com.quavenia.im.callback;

/** Implemented by the app: what happens to the user's own place in groups. */
public interface GroupEventListener {

    /** The user was invited (or admitted after applying); acceptInvatation / refuseInvatation answer it. */
    void onInvitation(String groupId, String inviter);

    /** Someone the user invited refused. */
    void onInvitationDeclined(String groupId, String invitee, String reason);

    void onKicked(String groupId, String operator);

    void onBlacklisted(String groupId, String operator);

    void onDisbanded(String groupId);
}
