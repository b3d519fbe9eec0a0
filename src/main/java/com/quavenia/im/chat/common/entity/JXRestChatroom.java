package com.quavenia.im.chat.common.entity;

/**
 * Chatrooms as the REST side lists them; filled in by the chatroom issue.
 */
public class JXRestChatroom {

    /** One hit of JXImManager.Chatroom.getChatroomFromServer. */
    public static class SearchChatroomResult {
    }
}
