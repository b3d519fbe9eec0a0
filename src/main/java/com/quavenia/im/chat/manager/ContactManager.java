package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.exception.JXException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contacts, friend requests, blacklist and nicknames. Placeholder: only the listener list works
 * yet, the rest comes with the contacts issue.
 */
final class ContactManager {

    private static final ContactManager instance = new ContactManager();

    private final List<JXContactListener> contactListeners = new CopyOnWriteArrayList<JXContactListener>();

    private ContactManager() {
    }

    static ContactManager getInstance() {
        return instance;
    }

    void addContactListener(JXContactListener listener) {
        contactListeners.add(listener);
    }

    void removeContactListener(JXContactListener listener) {
        contactListeners.remove(listener);
    }

    List<String> searchUsers(String keyword, boolean isCommonUser) throws JXException {
        throw new JXException(9999, "not available");
    }

    void addFriend(String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    void acceptFriendRequest(String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    void refuseFriendRequest(String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    void deleteFriend(String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXContact> fetchContacts() throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXContact> fetchContactsAsync() throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXContact> getContacts() throws JXException {
        throw new JXException(9999, "not available");
    }

    boolean isContact(String username) {
        throw new UnsupportedOperationException("not available");
    }

    List<String> getCachedBlacklist() throws JXException {
        throw new JXException(9999, "not available");
    }

    List<String> fetchBlacklist() throws JXException {
        throw new JXException(9999, "not available");
    }

    void addBlacklist(String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    boolean deleteBlacklist(String username) {
        throw new UnsupportedOperationException("not available");
    }

    String fetchNickname(String username) throws JXException {
        throw new JXException(9999, "not available");
    }

    void setNickname(String nickname) throws JXException {
        throw new JXException(9999, "not available");
    }
}
