package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.MessageChatManager;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jxmpp.util.XmppStringUtils;

/**
 * Chat messages from peers (body = message JSON): given their local file paths and the receipts the
 * sender asks for (jabber:x:event request), stored as SINGLE_CHAT, or as CUSTOMER_SERVICE when they
 * carry the robot extension (the robot's replies), announced as MESSAGE_NEW (MESSAGE_OFFLINE when the
 * server kept it while the user was away: it carries urn:xmpp:timestamp) and answered with a received
 * receipt and, where the sender asks for it, the delivered notice. The robot's chat-end notice is left
 * to WorkgroupSessionManager.
 */
public class ChatStanzaListener implements StanzaListener {

    private static final String TAG = "chatlistener";

    private final MessageChatManager chatManager;

    /** "<appKey>_", the JID node prefix of this app's users, bound by register(). */
    private String jidPrefix;

    public ChatStanzaListener(MessageChatManager chatManager) {
        this.chatManager = chatManager;
    }

    /**
     * Binds the listener to the app key of the login about to start (the app may change it between
     * logins).
     */
    public void register() {
        jidPrefix = JXConfigManager.getInstance().getAppKey() + "_";
    }

    @Override
    public void processPacket(Stanza stanza) {
        Message message = (Message) stanza;
        // Chat states and receipts carry no body.
        if (TextUtils.isEmpty(message.getBody()) || JXMessageUtil.isRobotChatEndMessage(message) != null) {
            return;
        }
        try {
            JXMessage jxMessage = MessageJsonUtil.getMessage(message.getStanzaId(), message.getBody());
            jxMessage.setDirect(JXMessage.Direction.RECEIVE);
            jxMessage.setStatus(JXMessage.Status.DELIVERED);
            jxMessage.setDate(DelayTimestampExtension.timeOf(message));
            jxMessage.setFrom(usernameOf(XmppStringUtils.parseLocalpart(message.getFrom()), jidPrefix));
            jxMessage.setTo(JXEntityFactory.getInstance().getSession().getCurrentUsername());
            if (message.getExtension("robot", "jx:mcs:robot") != null) {
                jxMessage.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
                JXConversation conversation = MessageChatManager.getConversation(null, jxMessage.getChatType());
                jxMessage.setAttributes(JXMessageAttribute.ROBOT.value(), true);
                jxMessage.setAttributes(JXMessageAttribute.SKILLS_ID.value(), conversation.getSkillsId());
            } else {
                jxMessage.setChatType(JXMessage.ChatType.SINGLE_CHAT);
            }
            MessageChatManager.assignLocalUrls(jxMessage);
            MessageEvent request = message.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
            if (request != null && request.isMessageEventRequest()) {
                jxMessage.setDeliveryRequired(request.isDelivered() ? JXMessage.DELIVERY_REQUIRED : JXMessage.DELIVERY_NOT_REQUIRED);
                jxMessage.setDisplayRequired(request.isDisplayed() ? JXMessage.DISPLAY_REQUIRED : JXMessage.DISPLAY_NOT_REQUIRED);
            }
            if (MessageChatManager.handleIncoming(jxMessage, message)) {
                if (message.hasExtension("ts", DelayTimestampExtension.NAMESPACE)) {
                    JXEventNotifierManager.getInstance().sendOfflineMessageEvent(jxMessage);
                } else {
                    JXEventNotifierManager.getInstance().sendNewMessageEvent(jxMessage);
                }
            }
            chatManager.sendReceivedReceipt(message);
            chatManager.sendDeliveryReceipt(jxMessage);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "process", "message=" + message.toXML());
            JXLog.e(JXLog.Module.message, TAG, "process", e.getMessage(), e);
        }
    }

    /** The SDK username of a JID node or room nickname: "<appKey>_bob" gives "bob". */
    static String usernameOf(String node, String jidPrefix) {
        return node.startsWith(jidPrefix) ? node.substring(jidPrefix.length()) : node;
    }
}
