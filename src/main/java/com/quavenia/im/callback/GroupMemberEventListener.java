/*
 * Callbacks keyed by group id and the member concerned; invites, kicks and blacklisting also name
 * who acted, and a nickname change carries the new nickname.
 */
package com.quavenia.im.callback;

/** Implemented by the app: changes among the other members of the user's groups. */
public interface GroupMemberEventListener {

    void onMemberInvited(String groupId, String username, String inviter);

    void onMemberLeft(String groupId, String username);

    void onMemberKicked(String groupId, String username, String operator);

    void onMemberBlacklisted(String groupId, String username, String operator);

    void onNicknameChanged(String groupId, String username, String nickname);
}
