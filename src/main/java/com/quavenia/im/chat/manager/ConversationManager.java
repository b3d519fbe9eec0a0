/*
 * Keeps the in-memory chat conversations and ties them to message caching and the stored
 * conversation table. conversations holds the visible ones, mirrored in the sorted
 * conversationList, while temporaryConversations holds those created by the getOrCreate methods
 * before addMessageToConversation or addToCache puts them into the visible cache.
 * addMessageToConversation picks or creates the conversation for a message, caches the message
 * once through MessageChatManager and promotes the conversation. Subclasses supply loading, lookup
 * by peer, saving and incoming handling; removal and reset clear both caches and the list, and
 * removal also deletes stored rows.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.ChatroomDao;
import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.ConfigChecker;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.util.cache.Cache;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ConversationManager {
	protected final String tag = "conversation";
	/**
	 * addMessageToConversation keys this cache by the conversation's username; removal uses
	 * skillsId_key for customer service chats when customer service is enabled.
	 */
	protected Cache<String, JXConversation> conversations;
	protected Cache<String, JXConversation> temporaryConversations;
	/**
	 * Synchronized list holding the same objects as conversations, sorted in place by
	 * JXConversation's natural order.
	 */
	protected List<JXConversation> conversationList = null;
	protected boolean loaded = false;
	/**
	 * Guards the check-then-create on temporaryConversations so two threads cannot create two
	 * conversations for the same id.
	 */
	protected final Object lock = new Object();

	public abstract void loadConversations();
	abstract JXConversation findConversation(String username);
	abstract void saveConversation(JXConversation conversation);
	abstract boolean handleIncoming(JXMessage message, Message smackMessage);
	
	protected ConversationManager(){
		this.conversations = CacheFactory.createCache("Conversation");
		this.conversations.setMaxCacheSize(-1L);
		this.temporaryConversations = CacheFactory.createCache("TemporaryConversation");
		this.temporaryConversations.setMaxCacheSize(-1L);
		this.conversationList = Collections.synchronizedList(new ArrayList<JXConversation>());
	}

	/**
	 *get a conversation by id
	 */
	public final JXConversation getConversationById(long id) {
		// Scans only the visible cache, so a conversation that exists only in
		// temporaryConversations yields null.
		for (JXConversation conversation : conversations.values()) {
			if (id == conversation.getId()) {
				return conversation;
			}
		}
		return null;
	}
	/**
	 * get all conversation list
	 */
	public final List<JXConversation> getConversations() {
		// Sorts in place on each call and returns the live shared list, so later changes to the
		// caches show through it.
		Collections.sort(conversationList);
		return conversationList;
	}

	public final void sortConversations(){
		Collections.sort(conversationList);
	}

	public final int getUnreadCount() {
		int count = 0;
		// Locks the cache object while summing so entries added by addMessageToConversation or
		// addToCache do not change the set mid-loop.
		synchronized(conversations) {
			for (JXConversation conversation : conversations.values()) {
				count = count + conversation.getUnreadCount();
			}
		}
		return count;
	}
	

	public final int removeConversation(long id) {
		return removeConversationInternal(id);
	}


	/**
	 * Searches the visible cache, then the temporary one; returns 1 when every step finishes and 0
	 * when any step throws.
	 */
	private int removeConversationInternal(long id) {
		int rc = 0;
		try {
			JXConversation conversation = null;
			synchronized(conversations) {
				for (JXConversation conv : conversations.values()) {
					if (id == conv.getId()) {
						conversation = conv;
						break;
					}
				}
			}
			if (conversation == null) {
				synchronized(temporaryConversations) {
					for (JXConversation conv : temporaryConversations.values()) {
						if (id == conv.getId()) {
							conversation = conv;
							break;
						}
					}
				}
			}
			JXLog.d(JXLog.Module.conversation, tag, "remove", "remove conversation=" + conversation);
			MessageDao.deleteByConversation(conversation);
			// The conversation row is deleted by id whether or not the conversation was found in
			// memory.
			ConversationDao.delete(id);
			
			if (conversation != null) {
				// Each message is dropped from MessageChatManager's cache before the list is
				// emptied.
				for (JXMessage message : conversation.getMessageList()) {
					removeMessage(message.getMessageId());
				}
				conversation.getMessageList().clear();
				if(ConfigChecker.isCustomerService()){
					if(conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE){
						// Customer service keys join skills id and key with an underscore, e.g.
						// skills id 12 and key abc give 12_abc.
						removeFromCache(conversation.getSkillsId()+"_"+conversation.getKey());
					}else{
						removeFromCache(conversation.getUsername());
					}
				}else{
					removeFromCache(conversation.getUsername());
				}
				synchronized (conversationList) {
					Iterator<JXConversation> iter = conversationList.iterator();
					while (iter.hasNext()) {
						if (id == iter.next().getId()) {
							iter.remove();
							break;
						}
					}
				}
				// Re-sorted after the removal so getConversations order stays consistent.
				Collections.sort(conversationList);
			}
			rc = 1;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "remove","id="+id+",db=true");
			JXLog.e(JXLog.Module.conversation, tag, "remove", e.getMessage(), e);
		}
		return rc;
	}

	private void removeFromCache(String key){
		if(conversations.containsKey(key)){
			conversations.remove(key);
		}
		if(temporaryConversations.containsKey(key)){
			temporaryConversations.remove(key);
		}
	}
	public final int removeAllConversations() {
		int rc = 0;
		try {
			if (conversationList != null) {
				// The size is read before any deletion, so the returned count survives a later
				// step throwing; an empty list returns 0.
				rc = conversationList.size();
			}
			ConversationDao.deleteAll();
			MessageChatManager.getInstance().clearMessages();
			conversations.clear();
			temporaryConversations.clear();
			if (conversationList != null)
				conversationList.clear();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "removeall", e.getMessage(), e);
		}
		return rc;
	}
	
	/**
	 * The name is lowercased before both lookups; the visible cache is read without the lock, and
	 * only the temporary check-and-create is locked.
	 */
	final JXConversation getOrCreateTemporaryConversation(String username) {
		JXConversation conversation = null;

		if (username != null)
			username = username.toLowerCase();

		conversation = conversations.get(username);
		if (conversation != null) {
			return conversation;
		}

		synchronized(lock){
			conversation = temporaryConversations.get(username);
			if (conversation == null) {
				conversation = new JXConversation(username, JXMessage.ChatType.SINGLE_CHAT);
				temporaryConversations.put(username, conversation);
			}
		}
		return conversation;
	}

	/**
	 * Returns null for a group id that is neither cached nor known to GroupChatManager, or a
	 * chatroom with no stored row; also null when an exception is logged before creation.
	 */
	final JXConversation getOrCreateConversation(String conversationId, JXMessage.ChatType chatType) {
		JXConversation conversation = null;
		try {
			conversation = conversations.get(conversationId);
			if (conversation != null) {
				return conversation;
			}
			
			synchronized(lock){
				conversation = temporaryConversations.get(conversationId);
				if (conversation != null) {
					return conversation;
				}
				String cacheSubject = null;
				switch(chatType){
					case GROUP_CHAT:
						JXGroupChat chat = GroupChatManager.getInstance().getGroupChat(conversationId);
						if(chat == null  && !GroupChatManager.getInstance().hasGroupChat(conversationId)){
							JXLog.e(JXLog.Module.conversation, tag, "getmuc", "not found group chat by id:"+conversationId);
							return null;
						}else{
							// A known group without a loaded JXGroupChat uses its id as the
							// subject; a loaded one uses its own subject.
							cacheSubject = conversationId;
						}
						if(chat!=null){
							cacheSubject = chat.getSubject();
						}
						break;
					case CHATROOM:
						JXChatroom chatroom = ChatroomDao.getChatroom(conversationId);
						if(chatroom == null){
							JXLog.e(JXLog.Module.conversation, tag, "getmuc", "not found chatroom by id:"+conversationId);
							return null;
						}
						cacheSubject = chatroom.getSubject();
						break;
					// Other chat types get a conversation with a null subject.
					default:
						break;
				}
				conversation = new JXConversation(conversationId, chatType);
				conversation.setSubject(cacheSubject);
				temporaryConversations.put(conversationId, conversation);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, tag, "getmuc", "id="+conversationId+",type="+chatType);
			JXLog.e(JXLog.Module.conversation, tag, "getmuc", e.getMessage(), e);
		}
		return conversation;
	}
	
	public static void removeMessage(String messageId) {
		MessageChatManager.getInstance().removeMessage(messageId);
	}

	
	final JXConversation addMessageToConversation(JXMessage message) {
		if(message == null) {
			JXLog.e(JXLog.Module.conversation, tag, "addmsg", "message is null");
			return null;
		}

		String id = message.getMessageId();
		JXConversation conversation = null;

		String peer = null;
		// Single chats use the other party; group and chatroom messages use the room id in to;
		// received customer service messages use the SKILLS_ID attribute and are looked up through
		// the subclass.
		switch(message.getChatType()){
			case SINGLE_CHAT:
				if(message.isReceive())
					peer = message.getFrom();
				else
					peer = message.getTo();
				conversation = getOrCreateTemporaryConversation(peer);
				break;
			case GROUP_CHAT:
			case CHATROOM:
				conversation = getOrCreateConversation(message.getTo(), message.getChatType());
				break;
			case CUSTOMER_SERVICE:
				if(message.isSend()){
					peer = message.getTo();
				}else{
					peer = (String)message.getAttributes().get(JXMessageAttribute.SKILLS_ID.value());
					JXLog.d(JXLog.Module.conversation, tag, "addmsg", "receive customer service message attr of skillsId="+peer);
				}
				conversation = findConversation(peer);
				break;
		}
			if (conversation != null) {
				// A message id already cached is not added again, but its conversation is still
				// returned.
				if(!MessageChatManager.getInstance().containsMessage(id)){
					MessageChatManager.getInstance().cacheMessage(message);
					conversation.addMessage(message);
					synchronized (conversations) {
						// Promotion into the visible cache and list happens once per username, so
						// later messages do not duplicate list entries.
						if(!conversations.containsKey(conversation.getUsername())) {
							conversations.put(conversation.getUsername(), conversation);
							conversationList.add(conversation);
						}
					}
				}
			}

		return conversation;
	}


	/**
	 * Caches a message without attaching it to any conversation; null messages and already cached
	 * ids are skipped.
	 */
	public static void cacheMessage(JXMessage message) {
		if(message == null) return;

		String id = message.getMessageId();
		if(!MessageChatManager.getInstance().containsMessage(id)){
			MessageChatManager.getInstance().cacheMessage(message);
		}
	}

	final void updateSubject(JXMessage.ChatType chatType, String key, String subject){
		try{
			// Can create a temporary conversation as a side effect before the subject is changed
			// in memory and in the table.
			JXConversation conversation = getOrCreateConversation(key, chatType);
			if(conversation != null) {
				conversation.setSubject(subject);
				ConversationDao.updateSubject(conversation.getId(), subject);
			}
		}catch(Exception e){
			JXLog.e(JXLog.Module.conversation, tag, "uptsubject", "id="+key+",subject="+subject+",chatType="+chatType);
			JXLog.e(JXLog.Module.conversation, tag, "uptsubject", e.getMessage(), e);
		}
	}

	/**
	 * Clears only memory; stored conversations remain, and loaded returns to false.
	 */
	final void reset() {
		if(conversations!=null) {
			conversations.clear();
		}
		if(temporaryConversations!=null) {
			temporaryConversations.clear();
		}
		if(conversationList!=null) {
			conversationList.clear();
		}
		loaded = false;
	}

	/**
	 * A key already present leaves both the cache and the list unchanged, so the list never gets
	 * the same key twice.
	 */
	protected final void addToCache(String key, JXConversation conversation) {
		synchronized (conversations){
			if (!conversations.containsKey(key)) {
				JXLog.d(JXLog.Module.conversation, tag, "addtocache", "add conversation to list, key=" + key + ",conversation=" + conversation);
				conversations.put(key, conversation);
				conversationList.add(conversation);
			}
		}
	}

	/**
	 * Synchronized on this object rather than on lock; an empty subject keeps the existing one,
	 * and the updated conversation is saved through the subclass.
	 */
	public final synchronized void onTransferred(String sessionId, String skillsId, String subject){
        JXLog.d(JXLog.Module.conversation, tag, "afterTransfered", "sessionId="+sessionId+",skillsId="+skillsId);
        JXConversation conversation = findConversation(skillsId);
        conversation.setSkillsId(skillsId);
        conversation.setSessionId(sessionId);
		if(!TextUtils.isEmpty(subject))
			conversation.setSubject(subject);
        this.saveConversation(conversation);
	}


}
