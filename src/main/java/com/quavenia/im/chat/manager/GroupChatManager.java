package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Group chats: creation, membership, moderation, events. Placeholder: the listener lists and the
 * cache of the user's groups (filled by the group-chat issue) work; the rest comes with that issue.
 */
final class GroupChatManager {

    private static final GroupChatManager instance = new GroupChatManager();

    /** The user's groups by group id. */
    private final Map<String, JXGroupChat> groupChats = new ConcurrentHashMap<String, JXGroupChat>();
    private final List<GroupEventListener> groupEventListeners = new CopyOnWriteArrayList<GroupEventListener>();
    private final List<GroupSubjectEventListener> subjectEventListeners = new CopyOnWriteArrayList<GroupSubjectEventListener>();
    private final List<GroupMemberEventListener> memberEventListeners = new CopyOnWriteArrayList<GroupMemberEventListener>();

    private GroupChatManager() {
    }

    static GroupChatManager getInstance() {
        return instance;
    }

    /** Forgets the cached groups. */
    void clear() {
        groupChats.clear();
    }

    JXGroupChat getGroupChat(String groupId) {
        return groupChats.get(groupId);
    }

    boolean hasGroupChat(String groupId) {
        return groupChats.containsKey(groupId);
    }

    void addGroupEventListener(GroupEventListener listener) {
        groupEventListeners.add(listener);
    }

    void removeGroupEventListener(GroupEventListener listener) {
        groupEventListeners.remove(listener);
    }

    void addGroupSubjectEventListener(GroupSubjectEventListener listener) {
        subjectEventListeners.add(listener);
    }

    void removeGroupSubjectEventListener(GroupSubjectEventListener listener) {
        subjectEventListeners.remove(listener);
    }

    void addMemberEventListener(GroupMemberEventListener listener) {
        memberEventListeners.add(listener);
    }

    void removeMemberEventListener(GroupMemberEventListener listener) {
        memberEventListeners.remove(listener);
    }

    String createPublicGroup(String subject, String description, List<String> invitees, boolean needApproval, boolean addToContacts, int messagePolicy) throws JXException {
        throw new JXException(9999, "not available");
    }

    String createPrivateGroup(String subject, String description, List<String> invitees, boolean needApproval, boolean addToContacts, int messagePolicy) throws JXException {
        throw new JXException(9999, "not available");
    }

    void inviteMembers(String groupId, List<String> invitees) throws JXException {
        throw new JXException(9999, "not available");
    }

    void acceptInvitation(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    void refuseInvitation(String groupId, String inviter, String reason) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXRestGroupChat.SearchGroupChatResult> searchPublicGroups(String keyword, int start, int pageSize) throws JXException {
        throw new JXException(9999, "not available");
    }

    void joinGroup(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    void applyJoin(String groupId, String reason) throws JXException {
        throw new JXException(9999, "not available");
    }

    void acceptApplication(String groupId, String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    void refuseApplication(String groupId, String username, String reason) throws JXException {
        throw new JXException(9999, "not available");
    }

    void disband(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    void quit(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    void kickOut(String groupId, String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    void setSubject(String groupId, String subject) throws JXException {
        throw new JXException(9999, "not available");
    }

    void setNickname(String groupId, String nickname) throws JXException {
        throw new JXException(9999, "not available");
    }

    void setMessagePolicy(String groupId, String nickname, int messagePolicy) throws JXException {
        throw new JXException(9999, "not available");
    }

    void addToBlacklist(String groupId, String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXMember> getCachedBlacklist(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXMember> getBlacklist(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    void removeBlacklist(String groupId, String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXGroupChat> fetchGroupChats() throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXGroupChat> getGroupChats() throws JXException {
        throw new JXException(9999, "not available");
    }

    JXGroupChat fetchGroupChatDetails(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    JXGroupChat getGroupChatDetails(String groupId, boolean loadFromLocal) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXMember> getCachedMembers(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXMember> fetchMembers(String groupId) throws JXException {
        throw new JXException(9999, "not available");
    }

    boolean isMember(String groupId) {
        throw new UnsupportedOperationException("not available");
    }

    JXMember getCachedMember(String groupId, String username) {
        throw new UnsupportedOperationException("not available");
    }

    MultiUserChat getMultiUserChat(String groupId) {
        throw new UnsupportedOperationException("not available");
    }
}
