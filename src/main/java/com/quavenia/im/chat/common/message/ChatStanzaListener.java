/*
 * Turns each incoming one-to-one message stanza into a JXMessage, hands it to MessageChatManager
 * and notifies listeners, then answers the sender. The steps run in a fixed order: filter out
 * stanzas with no body and robot chat-end stanzas, parse the body, then fill direction, status,
 * date, parties and chat type. Local paths and receipt flags follow, and handleIncoming then
 * decides whether an event fires. Any exception along the way is logged with the full stanza and
 * the message is dropped, receipts included.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.MessageChatManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;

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

    /**
     * The manager is used only to send the two receipts at the end of processPacket.
     */
    public ChatStanzaListener(MessageChatManager chatManager) {
        this.chatManager = chatManager;
    }

    /**
     * Called before each login; the listener keeps nothing of the login.
     */
    public void register() {
    }

    @Override
    public void processPacket(Stanza stanza) {
        Message message = (Message) stanza;
        // Chat states and receipts carry no body.
        if (TextUtils.isEmpty(message.getBody()) || JXMessageUtil.getRobotChatEndMessage(message) != null) {
            return;
        }
        try {
            JXMessage jxMessage = MessageJsonUtil.getMessage(message.getStanzaId(), message.getBody());
            jxMessage.setDirect(JXMessage.Direction.RECEIVE);
            jxMessage.setStatus(JXMessage.Status.DELIVERED);
            // Uses the server's time for messages kept while offline, otherwise the moment of
            // arrival; a non-numeric timestamp throws and ends in the catch below.
            jxMessage.setDate(DelayTimestampExtension.timeOf(message));
            jxMessage.setFrom(JIDUtil.getUsernameFromJid(message.getFrom()));
            jxMessage.setTo(JXEntityFactory.getInstance().getSession().getCurrentUsername());
            if (message.getExtension("robot", "jx:mcs:robot") != null) {
                jxMessage.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
                // The robot conversation is looked up by chat type alone, and its skills id is
                // copied onto every robot reply.
                JXConversation conversation = MessageChatManager.getConversation(null, jxMessage.getChatType());
                jxMessage.setAttributes(JXMessageAttribute.ROBOT.value(), true);
                jxMessage.setAttributes(JXMessageAttribute.SKILLS_ID.value(), conversation.getSkillsId());
            } else {
                jxMessage.setChatType(JXMessage.ChatType.SINGLE_CHAT);
            }
            // Runs after the chat type is final and before handleIncoming, so the message handed
            // on already has its local file paths.
            MessageChatManager.assignLocalUrls(jxMessage);
            MessageEvent request = message.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
            // Without a jabber:x:event request, the delivery and display flags keep the values
            // JXMessage starts with.
            if (request != null && request.isMessageEventRequest()) {
                jxMessage.setDeliveryRequired(request.isDelivered() ? JXMessage.DELIVERY_REQUIRED : JXMessage.DELIVERY_NOT_REQUIRED);
                jxMessage.setDisplayRequired(request.isDisplayed() ? JXMessage.DISPLAY_REQUIRED : JXMessage.DISPLAY_NOT_REQUIRED);
            }
            if (MessageChatManager.handleIncoming(jxMessage, message)) {
                // Only the urn:xmpp:timestamp namespace marks an offline message; the ts elements
                // of group notices use other namespaces and do not match here.
                if (message.hasExtension("ts", DelayTimestampExtension.NAMESPACE)) {
                    JXEventNotifierManager.getInstance().sendOfflineMessageEvent(jxMessage);
                } else {
                    JXEventNotifierManager.getInstance().sendNewMessageEvent(jxMessage);
                }
            }
            // Receipts are sent whatever handleIncoming returned, so a message that raised no
            // event is still acknowledged. sendDeliveryReceipt gets the JXMessage, whose flags
            // were set from the request above.
            chatManager.sendReceivedReceipt(message);
            chatManager.sendDeliveryReceipt(jxMessage);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "process", "message=" + message.toXML());
            JXLog.e(JXLog.Module.message, TAG, "process", e.getMessage(), e);
        }
    }
}
