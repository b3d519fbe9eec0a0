/*
 * Namespace class whose nested SearchChatroomResult reuses JXChatroom's immutable id and subject
 * for search hits and adds nothing of its own.
 */
package com.quavenia.im.chat.common.entity;

/**
 * Chatrooms as the REST side lists them.
 */
public class JXRestChatroom {

    /** One hit of JXImManager.Chatroom.getChatroomFromServer: a chatroom's id and subject. */
    public static class SearchChatroomResult extends JXChatroom {

        public SearchChatroomResult(String id, String subject) {
            super(id, subject);
        }
    }
}
