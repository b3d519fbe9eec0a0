/*
 * Keeps an in-memory cache of conversations in step with the conversation and message DAOs reached
 * through JXEntityFactory. loadConversations fills the shared conversations map and
 * conversationList from storage once, after deleting stored chatroom rows. handleIncoming stores
 * each new incoming message under its conversation and refreshes the conversation's summary
 * fields. Customer-service conversations all use the fixed username "customer": findConversation
 * creates one lazily in temporaryConversations, and saveConversation persists it and hands it to
 * addToCache once it has a session id or is in robot service.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXConversation.SessionStatus;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.packet.Message;

import org.json.JSONException;

import java.util.Iterator;

public class JXConversationManagerImpl extends ConversationManager {

	@Override
	public final synchronized void loadConversations() {
		JXLog.d(Module.conversation, "conversation", "loadall", "loaded=" + loaded);
		if (loaded)
			return;
		try {
			String method = "beforeload";
			int crows = 0;
			int mrows = 0;
			// Stored chatroom conversations and messages are deleted before loading, so none come
			// back from storage; a failure here is only logged, and the load goes on with the
			// counts left at zero.
			try {
				crows = JXEntityFactory.getInstance().getConversationDao().deleteConversationsByChatType(ChatType.CHATROOM);
				mrows = JXEntityFactory.getInstance().getMessageDao().deleteMessagesByChatType(ChatType.CHATROOM);
			} catch (Exception e) {
				JXLog.e(Module.conversation, "conversation", method, e.getMessage(), e);
			}
			JXLog.d(Module.conversation, "conversation", method, "crows=" + crows + ",mrows=" + mrows);

			// Both caches are emptied first, so a retry after a failed load does not keep entries
			// from the earlier attempt.
			conversations.clear();
			conversationList.clear();

			synchronized(conversations) {
				Iterator<JXConversation> it = JXEntityFactory.getInstance().getConversationDao().getAllConversations().iterator();
				while (it.hasNext()) {
					JXConversation conversation = it.next();
					// Entries are keyed by username, so a duplicate username replaces the map
					// entry while conversationList keeps both objects.
					conversations.put(conversation.getUsername(), conversation);
					conversationList.add(conversation);
					// Every stored message is registered with MessageChatManager, and
					// handleIncoming uses its containsMessage check to skip messages that are
					// already known.
					for (JXMessage msg : conversation.getMessageList())
						MessageChatManager.getInstance().cacheMessage(msg);
				}
			}
			loaded = true;
		} catch (Exception e) {
			JXLog.e(Module.conversation, "conversation", "loadall", e.getMessage(), e);
		}
	}

	@Override
	final JXConversation findConversation(String skillsId) {
		String username = "customer";
		JXConversation conversation = conversations.get(username);
		if (conversation != null) {
			return conversation;
		}
		synchronized (lock) {
			conversation = temporaryConversations.get(username);
			if (conversation != null) {
				return conversation;
			}
			conversation = new JXConversation(username, ChatType.CUSTOMER_SERVICE);
			if (!TextUtils.isEmpty(skillsId))
				conversation.setSkillsId(skillsId);
			temporaryConversations.put(username, conversation);
		}
		return conversation;
	}

	@Override
	final boolean handleIncoming(JXMessage jxMessage, Message message) {
		boolean handled = true;
		try {
			String id = jxMessage.getMessageId();
			if (!MessageChatManager.getInstance().containsMessage(id)) {
				JXConversation conversation = addMessageToConversation(jxMessage);
				if (conversation != null) {
					String username = conversation.getUsername();
					long cid = -1;
					// Each chat type gets its row id from a different DAO call; any other type
					// keeps cid at -1, and that value is still written to both the conversation
					// and the message.
					switch (jxMessage.getChatType()) {
					case SINGLE_CHAT:
						cid = JXEntityFactory.getInstance().getConversationDao().saveConversation(username, jxMessage.getChatType());
						break;
					case GROUP_CHAT:
					case CHATROOM:
						cid = JXEntityFactory.getInstance().getConversationDao().saveConversation(jxMessage.getChatType(), username, conversation.getSubject());
						break;
					case CUSTOMER_SERVICE:
						cid = JXEntityFactory.getInstance().getConversationDao().getSessionConversationId("customer", conversation.getSessionId(), conversation.getSessionStatus());
						break;
					default:
						break;
					}
					conversation.setId(cid);
					jxMessage.setConversationId(cid);
					// The message is saved only after its conversation id is set, and the row id
					// the DAO returns is written back onto the message.
					jxMessage.setId(JXEntityFactory.getInstance().getMessageDao().saveMessage(jxMessage));

					conversation.setBarCycle(jxMessage.getBarCycle());
					conversation.setDate(jxMessage.getDate());
					conversation.setMessageType(jxMessage.getType());
					// The text summary is kept only for text or notification messages that are not
					// burn-after-read; every other message clears the body to "". If the JSON
					// parsing fails, the trace is printed and the previous body stays.
					if (JXMessage.NO_BURN_AFTER_READ == jxMessage.getBarCycle()
							&& (Type.TEXT == jxMessage.getType() || Type.NOTIFICATION == jxMessage.getType())) {
						try {
							conversation.setBody(MessageJsonUtil.getText(MessageJsonUtil.getJson(jxMessage, false)));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						conversation.setBody("");
					}
				} else {
					handled = false;
					JXLog.e(Module.conversation, "conversation", "savemsg", "conversation not found.");
				}
			} else {
				JXLog.w(Module.conversation, "conversation", "savemsg", "message has exist:" + id);
			}
		} catch (Exception e) {
			JXLog.e(Module.conversation, "conversation", "savemsg", "jxmessage=" + jxMessage + ",message=" + message);
			JXLog.e(Module.conversation, "conversation", "savemsg", e.getMessage(), e);
			handled = false;
		}
		return handled;
	}

	@Override
	final void saveConversation(JXConversation conversation) {
		if (null == conversation) {
			return;
		}
		if ((ChatType.CUSTOMER_SERVICE != conversation.getChatType())) {
			JXLog.w(Module.conversation, "conversation", "savecvs", "save failed chat type invalid");
			return;
		}
		if ((conversation.getSessionId() == null) && (conversation.getSessionStatus() != SessionStatus.ROBOT_Service)) {
			JXLog.w(Module.conversation, "conversation", "savecvs", "save failed sessionId is empty");
			return;
		}
		conversation.setUsername("customer");
		conversation.setId(JXEntityFactory.getInstance().getConversationDao().saveConversation(conversation.getUsername(), conversation.getChatType()));
		conversation.setNickname(null);
		conversation.setIp(null);
		conversation.setIpLocator(null);
		conversation.setChannel(null);
		conversation.setSequence(null);
		JXEntityFactory.getInstance().getConversationDao().updateConversation(conversation);
		addToCache(conversation.getUsername(), conversation);
	}

}
