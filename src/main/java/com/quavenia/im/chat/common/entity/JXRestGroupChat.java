/*
 * Namespace class whose only content is SearchGroupChatResult, an immutable search hit holding a
 * group's id, subject, description and approval flag, all set in its constructor.
 */
package com.quavenia.im.chat.common.entity;

/**
 * Group chats as the REST side lists them.
 */
public class JXRestGroupChat {

    /** One hit of JXImManager.GroupChat.queryPublicGroupChatList. */
    public static class SearchGroupChatResult {
        private final String groupId;
        private final String subject;
        private final String description;
        /**
         * Copied from the search result; unlike JXGroupChat, it keeps no public flag or owner.
         */
        private final boolean needApproval;

        public SearchGroupChatResult(String groupId, String subject, String description, boolean needApproval) {
            this.groupId = groupId;
            this.subject = subject;
            this.description = description;
            this.needApproval = needApproval;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getSubject() {
            return subject;
        }

        public String getDescription() {
            return description;
        }

        /** join refuses this group; applyJoin asks its owner. */
        public boolean isNeedApproval() {
            return needApproval;
        }
    }
}
