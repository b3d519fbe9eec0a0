package com.quavenia.im.chat.common.entity;

/**
 * Group chats as the REST side lists them; filled in by the group issue.
 */
public class JXRestGroupChat {

    /** One hit of JXImManager.GroupChat.queryPublicGroupChatList. */
    public static class SearchGroupChatResult {
    }
}
