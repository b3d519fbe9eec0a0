package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.exception.JXException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chatrooms: search, join, leave, events. Placeholder: only the listener list works yet, the rest
 * comes with the chatrooms issue.
 */
final class ChatroomManager {

    private static final ChatroomManager instance = new ChatroomManager();

    private final List<ChatroomEventListener> eventListeners = new CopyOnWriteArrayList<ChatroomEventListener>();

    private ChatroomManager() {
    }

    static ChatroomManager getInstance() {
        return instance;
    }

    void addChatroomEventListener(ChatroomEventListener listener) {
        eventListeners.add(listener);
    }

    void removeChatroomEventListener(ChatroomEventListener listener) {
        eventListeners.remove(listener);
    }

    List<JXRestChatroom.SearchChatroomResult> searchChatrooms(String keyword, int start, int pageSize) throws JXException {
        throw new JXException(9999, "not available");
    }

    JXChatroom getChatroomInfo(String roomId) {
        throw new UnsupportedOperationException("not available");
    }

    void joinChatroom(String roomId) throws JXException {
        throw new JXException(9999, "not available");
    }

    void leaveChatroom(String roomId) throws JXException {
        throw new JXException(9999, "not available");
    }
}
