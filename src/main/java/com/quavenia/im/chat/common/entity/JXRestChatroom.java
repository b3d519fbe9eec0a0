package com.quavenia.im.chat.common.entity;

/**
 * Chatrooms as the REST side lists them.
 */
public class JXRestChatroom {

    /** One hit of JXImManager.Chatroom.getChatroomFromServer. */
    public static class SearchChatroomResult {
        private final String id;
        private final String subject;

        public SearchChatroomResult(String id, String subject) {
            this.id = id;
            this.subject = subject;
        }

        public String getId() {
            return id;
        }

        public String getSubject() {
            return subject;
        }
    }
}
