/*
 * Turns a JXMessage into an XMPP stanza and sends it over a one-to-one Chat or a MultiUserChat.
 * The JSON-serialized message is the stanza body, and the message id is reused as the stanza id.
 * getMultiUserChat finds the room for a customer-service message by mapping a skills id to its
 * conversation's session id, then to a workgroup chat. Both send methods catch any exception, log
 * it and pass the message to MessageSender.fail with an error code parsed from the exception.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.config.ReceiptConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.ChatroomExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 用于填充个人聊天的XMPP属性
 */
public class JXChatImpl extends AbstractChatSender {

	@Override
	final MultiUserChat getMultiUserChat(JXMessage message) {
		String skillsId;
		// An outgoing message's recipient is the skills id; for an incoming one it is read from
		// the SKILLS_ID attribute and cast to String.
		if(message.isSend())
			skillsId = message.getTo();
		else
			skillsId = (String) message.getAttributes().get(JXMessageAttribute.SKILLS_ID.value());
		// The result of findConversation is dereferenced directly, so a skills id with no
		// conversation throws here.
		String sessionId = JXEntityFactory.getInstance().getConversationManager().findConversation(skillsId).getSessionId();
		JXLog.d(JXLog.Module.message, "chat", "getcschat", "send message to customer service skillsId(" + skillsId + ") " + message.toString());
		return WorkgroupSessionManager.getInstance().getChatBySession(sessionId);
	}

	@Override
	final void sendChatMessage(Chat chat, JXMessage message) {
		String method = "sendchatxmpp";

		try {
			boolean requestRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
			message.getAttributes().remove(JXMessageAttribute.ROBOT.value());

			Message chatPacket = new Message();
			String to = message.getTo();
			String body = MessageJsonUtil.getJson(message, true);
			chatPacket.setStanzaId(message.getMessageId());
			chatPacket.setBody(body);
			chatPacket.setTo(JIDUtil.getJidFromUsername(to));
			chatPacket.setType(Message.Type.chat);
			ReceiptConfig receipts = ReceiptConfig.getInstance();
			// Delivery and display requests follow the global ReceiptConfig, while the offline and
			// composing requests are always off.
			MessageEventManager.addNotificationsRequests(chatPacket, false, receipts.isDeliveryRequired(), receipts.isDisplayRequired(), false);
			if(requestRobot) chatPacket.addExtension(new RobotExtension());
			// A new chat goes to the robot username when a robot was requested, but the stanza's
			// own recipient stays the target JID set above.
			if (chat == null) {
				String jid;
				if(requestRobot) {
					jid = MessageChatManager.getInstance().getRobotUsername();
				} else {
					jid = JIDUtil.getJidFromUsername(to);
				}
				chat = MessageChatManager.getInstance().createChat(jid);
			}
			// A failure here marks the message FAILED and tells the caller.
			chat.sendMessage(chatPacket);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "chat", method, "message="+ message);
			JXLog.e(JXLog.Module.message, "chat", method, e.getMessage(), e);
			MessageSender.getInstance().fail(message, JXErrorCode.parseException(e), e.getMessage());
		}		
	}

	@Override
	final void sendMucMessage(MultiUserChat chat, JXMessage message) {
		String method = "sendmucxmpp";

		try {
			String body = MessageJsonUtil.getJson(message, true);
			
			Message chatPacket = new Message();
			chatPacket.setStanzaId(message.getMessageId());
			chatPacket.setBody(body);
			JXMessage.ChatType type = message.getChatType();
			// Only GROUP_CHAT, CUSTOMER_SERVICE and CHATROOM send anything; a null type throws and
			// takes the fail path.
			switch (type) {
			case GROUP_CHAT:
			case CUSTOMER_SERVICE:
				chatPacket.setType(Message.Type.groupchat);
				chatPacket.setTo(chat.getRoom());
				chat.sendMessage(chatPacket);
				break;

			case CHATROOM:
				chatPacket.setType(Message.Type.groupchat);
				chatPacket.setTo(chat.getRoom());
				// Chatroom sends differ from group sends only by this extension.
				ChatroomExtension ext = new ChatroomExtension();
				chatPacket.addExtension(ext);
				chat.sendMessage(chatPacket);
				break;
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "chat", method, "message="+ message);
			JXLog.e(JXLog.Module.message, "chat", method, e.getMessage(), e);
			MessageSender.getInstance().fail(message, JXErrorCode.parseException(e), e.getMessage());
		}		
	}

}
