/*
 * In-memory registry of chatrooms keyed by id, shared by the whole process through static methods
 * over one concurrent map, so saves and lookups from any thread need no further locking.
 */
package com.quavenia.im.chat.common.dao;

import com.quavenia.im.chat.common.entity.JXChatroom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chatrooms joined in this process, by id (ChatroomManager saves them on join). Kept in memory only:
 * chatroom conversations and messages are dropped from the database at every load anyway.
 */
public class ChatroomDao {
    private static final Map<String, JXChatroom> chatrooms = new ConcurrentHashMap<String, JXChatroom>();

    public static void saveChatroom(String id, JXChatroom chatroom) {
        // Replaces any chatroom saved earlier under the same id; a null id or chatroom throws
        // NullPointerException, as ConcurrentHashMap rejects nulls.
        chatrooms.put(id, chatroom);
    }

    /**
     * null when no chatroom of that id was saved.
     */
    public static JXChatroom getChatroom(String id) {
        return chatrooms.get(id);
    }
}
