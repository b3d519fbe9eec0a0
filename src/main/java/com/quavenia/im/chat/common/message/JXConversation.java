/*
 * Holds one conversation's list row and its loaded messages, and orders conversations for the
 * list. addMessage appends to a synchronized copy of the given messages and keeps the total and
 * unread counts in step. The row fields (date, body, type, top, session) are set from outside, and
 * compareTo reads top, topTime and date, so those setters change the list order. SessionStatus
 * maps the stored session_status integer both ways. The list is shared between threads, so any
 * walk over it must hold its lock, as removeUnevaluatedMessage does.
 */
package com.quavenia.im.chat.common.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 会话: one row of the conversation table plus the loaded messages. username is the peer, group or
 * chatroom id ("customer" for the customer-service conversation). Sorted top first, then newest.
 */
public class JXConversation implements Comparable<JXConversation> {

    /**
     * Customer-service session state, stored as value() in conversation.session_status (column
     * default 1 = Deactived, the state of a conversation with no session).
     */
    public enum SessionStatus {
        Deactived(1),
        Waiting(2),
        Actived(3),
        Agent_Offline(4),
        ROBOT_Service(5);

        private final int value;

        SessionStatus(int value) {
            this.value = value;
        }

        public final int value() {
            return value;
        }

        /**
         * Returns null for a value without a constant.
         */
        public static SessionStatus valueOf(int value) {
            // Scans the five constants in order, and values() returns a fresh array on each call.
            // This overload takes an int, beside the enum's own valueOf(String). A value such as 0
            // or 6 matches no constant and yields null, so callers reading the column must handle
            // null.
            for (SessionStatus status : values()) {
                if (status.value == value)
                    return status;
            }
            return null;
        }
    }

    /**
     * -1 marks a conversation that has no database row yet; setId gives it the row id once it is
     * stored.
     */
    private long id = -1;
    private String username;
    private JXMessage.ChatType chatType;
    private final List<JXMessage> messageList;
    /** Messages of this conversation in the database; messageList may hold only the last page. */
    private int allMessageCount;
    /**
     * Raised by addMessage for received unread messages; setUnreadCount overwrites it outright.
     */
    private int unreadCount;
    private long date;
    /**
     * Starts empty rather than null, so a conversation without messages still has a preview
     * string.
     */
    private String body = "";
    private JXMessage.Type messageType;
    private int barCycle = JXMessage.NO_BURN_AFTER_READ;
    /**
     * compareTo treats any nonzero value as pinned.
     */
    private int top;
    /**
     * Only compared when top is nonzero, so it orders pinned conversations among themselves.
     */
    private long topTime;
    private String subject;
    private String skillsId;
    private String sessionId;
    /**
     * Starts at Deactived, the same as the session_status column default, so a new conversation
     * reads as having no session.
     */
    private SessionStatus sessionStatus = SessionStatus.Deactived;
    private boolean evaluated;
    // Agent-side visitor details; set, never stored.
    private String nickname;
    private String ip;
    private String ipLocator;
    private String channel;
    private String sequence;

    /**
     * A new conversation, not yet in the database (id -1).
     */
    public JXConversation(String username, JXMessage.ChatType chatType) {
        this(-1, username, new ArrayList<JXMessage>(), chatType, 0);
    }

    /**
     * A stored conversation with its loaded messages and its total message count.
     */
    public JXConversation(long id, String username, List<JXMessage> messages, JXMessage.ChatType chatType, int allMessageCount) {
        this.id = id;
        this.username = username;
        // Copies the caller's list, so later adds or removes on either list do not reach the
        // other. The synchronized wrapper makes single calls such as add atomic, but iteration
        // still needs a lock on the list itself.
        this.messageList = Collections.synchronizedList(new ArrayList<JXMessage>(messages));
        this.chatType = chatType;
        this.allMessageCount = allMessageCount;
    }

    /**
     * Appends and counts the message, one more unread when it is a received message not yet read;
     * JXConversationManagerImpl.handleIncoming then makes it the conversation's latest.
     */
    public void addMessage(JXMessage message) {
        // There is no duplicate check: adding the same message twice appends it and counts it
        // twice.
        messageList.add(message);
        // Counts every added message, so the total keeps including stored messages that were never
        // loaded into messageList.
        allMessageCount++;
        if (message.isReceive() && !message.isRead())
            unreadCount++;
    }

    /**
     * Drops the evaluation (satisfaction) requests that were never answered from the message list.
     */
    public void removeUnevaluatedMessage() {
        // Iterating a synchronized list is only atomic under its lock; without it a concurrent
        // addMessage could make the iterator throw ConcurrentModificationException.
        synchronized (messageList) {
            Iterator<JXMessage> it = messageList.iterator();
            while (it.hasNext()) {
                JXMessage message = it.next();
                // Only unanswered evaluation requests are removed; answered ones and all other
                // messages stay.
                if (message.isEvaluation() && !message.hasEvaluated())
                    it.remove();
            }
        }
    }

    /**
     * Top conversations first (the latest topped first among them), then by date, newest first.
     */
    @Override
    public int compareTo(JXConversation other) {
        // Example: this has top 1 and the other top 0, so this returns -1 and sorts first; with
        // the two swapped it returns 1.
        if (top != other.top)
            return top != 0 ? -1 : 1;
        // Both are pinned here: the larger topTime, the one pinned later, comes first.
        if (top != 0 && topTime != other.topTime)
            return topTime > other.topTime ? -1 : 1;
        // Compares instead of subtracting, since date - other.date cast to int could overflow for
        // millisecond values and flip the sign. A newer date returns -1 and sorts first; equal
        // dates give 0.
        return date == other.date ? 0 : (date > other.date ? -1 : 1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The key the conversation is looked up by: the peer, group or chatroom id.
     */
    public String getKey() {
        // Returns the same field as getUsername, so setUsername changes the key too.
        return username;
    }

    public JXMessage.ChatType getChatType() {
        return chatType;
    }

    /**
     * Returns the live synchronized list, not a copy; callers that iterate it must synchronize on
     * it, as removeUnevaluatedMessage does.
     */
    public List<JXMessage> getMessageList() {
        return messageList;
    }

    public int getAllMessageCount() {
        return allMessageCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Preview text of the latest message.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public JXMessage.Type getMessageType() {
        return messageType;
    }

    public void setMessageType(JXMessage.Type messageType) {
        this.messageType = messageType;
    }

    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSkillsId() {
        return skillsId;
    }

    public void setSkillsId(String skillsId) {
        this.skillsId = skillsId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    /**
     * Whether the current customer-service session has been rated.
     */
    public boolean isEvaluated() {
        return evaluated;
    }

    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    /**
     * The customer-service agent's nickname.
     */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIpLocator(String ipLocator) {
        this.ipLocator = ipLocator;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        // messages shows the size of the loaded list, not allMessageCount.
        return "JXConversation{id:" + id + ",username:" + username + ",chatType:" + chatType
                + ",messages:" + messageList.size() + ",unread:" + unreadCount + ",sessionId:" + sessionId
                + ",sessionStatus:" + sessionStatus + ",skillsId:" + skillsId + "}";
    }
}
