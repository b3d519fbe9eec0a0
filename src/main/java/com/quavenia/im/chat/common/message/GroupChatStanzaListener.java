/*
 * Converts groupchat message stanzas into JXMessages, or routes them to GroupChatManager. register
 * must run before stanzas arrive, because the room domains it copies from JXConfigManager are
 * compared on every message. processPacket splits the sender JID into room node, domain and
 * nickname, then checks in order: group notices, subject changes, messages with no body or a chat
 * state, the room's echo, and finally the chat type chosen by domain. Unlike the one-to-one
 * listener, it sends no receipts and always raises MESSAGE_NEW; a delayed timestamp only sets the
 * date.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.GroupChatManager;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.MessageChatManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * Groupchat messages of rooms on groupchat.<domain> (groups; the room node is the group id),
 * chatroom.<domain> (chatrooms) and wkgroup.<domain> (customer-service sessions; the node is the
 * session id). Occupants' nicknames are "<appKey>_<username>"; the room's echo of our own messages
 * is skipped. Group notices (ts/urn:xmpp:x...) and subject changes go to GroupChatManager.
 */
public class GroupChatStanzaListener implements StanzaListener {

    private static final String TAG = "groupchatlistener";

    private String groupChatDomain;
    private String chatRoomDomain;
    private String workgroupDomain;

    public GroupChatStanzaListener(MessageChatManager chatManager) {
    }

    /**
     * Binds the listener to the room domains of the login about to start (they may change between
     * logins).
     */
    public void register() {
        groupChatDomain = JXConfigManager.groupChatDomain;
        chatRoomDomain = JXConfigManager.chatRoomDomain;
        workgroupDomain = JXConfigManager.workgroupDomain;
    }

    @Override
    public void processPacket(Stanza stanza) {
        Message message = (Message) stanza;
        String roomId = XmppStringUtils.parseLocalpart(message.getFrom());
        String domain = XmppStringUtils.parseDomain(message.getFrom());
        String nick = XmppStringUtils.parseResource(message.getFrom());
        // Notices are checked before the body filter, so a notice is dispatched with its body even
        // when the body is empty. The offline urn:xmpp:timestamp is excluded, so delayed ordinary
        // messages fall through to normal handling.
        for (ExtensionElement extension : message.getExtensions()) {
            if (extension instanceof DelayTimestampExtension
                    && !DelayTimestampExtension.NAMESPACE.equals(extension.getNamespace())) {
                GroupChatManager.getInstance().onNotice(roomId, extension.getNamespace(), message.getBody());
                return;
            }
        }
        // A group's subject changed by a member (the room's own subject message on entering has no nick).
        if (message.getSubject() != null && groupChatDomain.equals(domain) && !TextUtils.isEmpty(nick)) {
            GroupChatManager.getInstance().onSubject(roomId, message.getSubject(), JIDUtil.getUsernameFromJid(nick));
            return;
        }
        // The customer-service hidden message carries no body; chat states
        // (body plus an XEP-0085 element, see McsMessageManager) are not stored.
        if (TextUtils.isEmpty(message.getBody())
                || message.getExtension("http://jabber.org/protocol/chatstates") != null) {
            return;
        }
        String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
        // Drops the room's echo of this user's own message by comparing the nick with the
        // appKey-prefixed current username.
        if (JXConfigManager.getInstance().prefixAppKey(username).equals(nick)) {
            return;
        }
        JXMessage.ChatType chatType;
        // The order decides ties: the workgroup domain is checked first, then a chatroom domain or
        // a jx:message:chatroom extension. A groupchat-domain message carrying that extension is
        // therefore stored as CHATROOM.
        if (workgroupDomain.equals(domain)) {
            chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
        } else if (chatRoomDomain.equals(domain) || message.getExtension("chatroom", "jx:message:chatroom") != null) {
            chatType = JXMessage.ChatType.CHATROOM;
        } else if (groupChatDomain.equals(domain)) {
            chatType = JXMessage.ChatType.GROUP_CHAT;
        } else {
            JXLog.w(JXLog.Module.message, TAG, "process", "message from unknown service " + message.getFrom());
            return;
        }
        try {
            JXMessage jxMessage = MessageJsonUtil.getMessage(message.getStanzaId(), message.getBody());
            jxMessage.setChatType(chatType);
            jxMessage.setDirect(JXMessage.Direction.RECEIVE);
            jxMessage.setStatus(JXMessage.Status.DELIVERED);
            jxMessage.setDate(DelayTimestampExtension.timeOf(message));
            // A message from the room itself (no nickname) is from the room.
            jxMessage.setFrom(TextUtils.isEmpty(nick) ? roomId : JIDUtil.getUsernameFromJid(nick));
            if (JXMessage.ChatType.CUSTOMER_SERVICE == chatType) {
                // The customer-service conversation is fetched by type only, to copy its skills id
                // onto the message.
                JXConversation conversation = MessageChatManager.getConversation(null, chatType);
                // For customer service the recipient is the user and the room node is kept as the
                // session id; for groups and chatrooms the room itself is the recipient.
                jxMessage.setTo(username);
                jxMessage.setSessionId(roomId);
                jxMessage.setAttributes(JXMessageAttribute.SKILLS_ID.value(), conversation.getSkillsId());
            } else {
                jxMessage.setTo(roomId);
            }
            if (MessageChatManager.handleIncoming(jxMessage, message)) {
                JXEventNotifierManager.getInstance().sendNewMessageEvent(jxMessage);
            }
        } catch (Exception e) {
            // A parse or processing failure logs the full stanza XML and drops only this message.
            JXLog.e(JXLog.Module.message, TAG, "process", "message=" + message.toXML());
            JXLog.e(JXLog.Module.message, TAG, "process", e.getMessage(), e);
        }
    }
}
