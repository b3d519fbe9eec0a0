/*
 * Exposes an instant-messaging client through one singleton and eight nested singletons: Message,
 * Contact, GroupChat, Chatroom, Login, Conversation, McsUser and Config. Each is created lazily by
 * its own holder class. Nearly every method forwards its arguments unchanged to a manager
 * singleton, such as MessageChatManager, ContactManager, GroupChatManager, ChatroomManager,
 * WorkgroupSessionManager, JXConfigManager, ChatConfig or ReceiptConfig, or to the session object
 * from JXEntityFactory, so all shared state lives in those objects and not here. Only a few
 * methods hold logic of their own: choosing a cached or a server source from a boolean, gating bug
 * reports on the tenant id, falling back when no develop config is loaded, and setMessagesAsRead,
 * which makes an HTTP PUT itself with one token refresh and retry on 401.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.ReceiptConfig;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.entity.JXRestGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Top-level facade whose only own state is the log tag and the tenant constant used by reportBugs;
 * everything else goes to other singletons.
 */
public class JXImManager {
	
	/**
	 * The JVM initializes this holder class on the first read of INSTANCE, so the facade is built
	 * lazily, on the first getInstance call, and exactly once even when several threads race to
	 * get it.
	 */
	private static class SingletonHolder {
		private static final JXImManager INSTANCE = new JXImManager();
	}
	
	/**
	 * Private so that the holder's INSTANCE is the only JXImManager that can exist.
	 */
	private JXImManager(){
		
	}
	
	public static JXImManager getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Hands the application context and app key to JXApplication, which keeps them; this facade
	 * stores neither.
	 */
	public void init(Context appContext, String appKey){
		JXApplication.getInstance().init(appContext,appKey);
	}
	
	public void setDebugMode(boolean isDebug){
		JXApplication.getInstance().setDebugMode(isDebug);
	}
	
	/**
	 * Takes the relative check-version URI from the factory's URI table, then lets JXConfigManager
	 * turn it into a full request URL.
	 */
	public String getCheckVersionUrl()
	{
		String uri = JXEntityFactory.getInstance().getUri().getCheckVersionUri();
		
		return JXConfigManager.getInstance().getRequestUrl(uri);
	}
	
	/**
	 * Tag passed to JXLog by reportBugs so its warning can be told apart in the log.
	 */
	private final String logTag = "immng";
	/**
	 * Tenant id that reportBugs requires; it is compared against JXConfigManager.getTenantId,
	 * which Config.setOrgName sets.
	 */
	private static final String DEMO_ORGNAME = "jiaxin";
	/**
	 * Reports a bug only when the tenant id equals DEMO_ORGNAME; otherwise it logs a warning,
	 * reports UNKNOWN to the callback and returns. With isSendLog true it makes two reportBug
	 * calls, the first with true and no callback, the second with false and the caller's callback,
	 * so the callback hears only the second call's result.
	 */
	public void reportBugs(String title, String content, boolean isSendLog, JXCallback callback) {
		
		// The constant is the receiver of equals, so a null tenant id fails the check and is
		// rejected rather than throwing.
		if(!DEMO_ORGNAME.equals(JXConfigManager.getInstance().getTenantId()))
		{
			JXLog.w(JXLog.Module.login, logTag, "reportbug", "current app is not demo, can't report bugs");
			
			// A null callback is allowed; the rejection is then only visible in the log.
			if(callback != null)
				callback.onError(JXErrorCode.UNKNOWN, "current app is not demo, can't report bugs");
			return;
		}
		
		// reportBug's third parameter only makes the log file's key, without posting the report.
		if (isSendLog)
			MessageChatManager.getInstance().reportBug(title, content, true, null);
		// Runs whether or not isSendLog is set; this is the only call that gets the caller's
		// callback.
		MessageChatManager.getInstance().reportBug(title, content, false, callback);
	}
	
	/**
	 * The key is parsed by JXConfigManager, and getAppKey reads back whatever that parse stored.
	 */
	public void setAppKey(String appKey) {
		JXConfigManager.getInstance().parseAppKey(appKey);
	}

	public String getAppKey(){
		return JXConfigManager.getInstance().getAppKey();
	}

	public void setChannelNumber(String channelNumber){
		JXConfigManager.getInstance().setAppChannel(channelNumber);
	}

	/**
	 * Message facade: sending, resending and downloading go to MessageChatManager, while event
	 * listener registration goes to JXEventNotifierManager.
	 */
	public static class Message{
		
		private static class SingletonHolder {
			private static final Message INSTANCE = new Message();
		}
		
		private Message(){}
		
		public static Message getInstance(){
			return SingletonHolder.INSTANCE;
		}

		public void setMessageCallback(JXMessageCallback messageCallback) { MessageChatManager.getInstance().setMessageCallback(messageCallback); }

		public void sendMessage(JXMessage message){ MessageChatManager.getInstance().sendMessage(message); }

		public void resendMessage(JXMessage message){
			MessageChatManager.getInstance().resendMessage(message);
		}

		public void download(String messageId){
			MessageChatManager.getInstance().downloadMessage(messageId);
		}


		/**
		 * Two cancelDownload overloads, one by message id and one by message object, each
		 * forwarded to the matching MessageChatManager overload.
		 */
		public void cancelDownload(String msgId){MessageChatManager.getInstance().cancelDownload(msgId);}

		public void cancelDownload(JXMessage message){MessageChatManager.getInstance().cancelDownload(message);}

		public void registerEventListener(JXEventListner handler) {
			JXEventNotifierManager.getInstance().registerEventListener(handler);
		}

		/**
		 * Same registration as the single-argument form, but passes the events array through to
		 * JXEventNotifierManager with the handler.
		 */
		public void registerEventListener(JXEventListner handler, JXEventNotifier.Event[] events) {
			JXEventNotifierManager.getInstance().registerEventListener(handler, events);
		}

		public void removeEventListener(JXEventListner handler) {
			JXEventNotifierManager.getInstance().removeEventListener(handler);
		}
	}

	/**
	 * Contact facade over ContactManager; JXException from that manager passes straight through to
	 * the caller.
	 */
	public static class Contact{
		
		private static class SingletonHolder{
			private static final Contact INSTANCE = new Contact();
		}
		
		private Contact(){}
		
		public static Contact getInstance(){
			return SingletonHolder.INSTANCE;
		}
		
		public List<String> searchUsers(String keyword, boolean isCommonUser) throws JXException{
			return ContactManager.getInstance().searchUsers(keyword, isCommonUser);
		}
		
		public void addFriend(String username) throws JXException{
			
			ContactManager.getInstance().addFriend(username);
		}
		
		public void acceptFriendRequest(String username) throws JXException {
			ContactManager.getInstance().acceptFriendRequest(username);
		}
		
		public void refuseFriendRequest(String username) throws JXException{
			ContactManager.getInstance().refuseFriendRequest(username);
		}
		
		public void deleteFriend(String username) throws JXException{
			ContactManager.getInstance().deleteFriend(username);
		}
		
		/**
		 * Picks getCachedContacts when loadFromLocal is true and fetchContacts otherwise.
		 */
		public List<JXContact> getContacts(boolean loadFromLocal) throws JXException{
			
			if(loadFromLocal)
				return 	ContactManager.getInstance().getCachedContacts();
			else
				return ContactManager.getInstance().fetchContacts();
		}
		
		/**
		 * Same choice as getContacts: true reads the cached blacklist, false fetches it from the
		 * server.
		 */
		public List<String> getBlacklist(boolean loadFromLocal) throws JXException {
			
			if(loadFromLocal)
				return ContactManager.getInstance().getCachedBlacklist();
			else
				return ContactManager.getInstance().fetchBlacklist();
		}
		
		/**
		 * Identical in effect to getBlacklist(false), since both call fetchBlacklist.
		 */
		public List<String> getBlacklistFromServer() throws JXException{
			return ContactManager.getInstance().fetchBlacklist();
		}
		
		public void addBlacklist(String username) throws JXException{
			ContactManager.getInstance().addBlacklist(username);
		}

		/**
		 * Unlike addBlacklist, this returns ContactManager's boolean and declares no JXException.
		 */
		public boolean deleteBlacklist(String username){
			return ContactManager.getInstance().deleteBlacklist(username);
		}

		public void addContactListener(JXContactListener listener){
			ContactManager.getInstance().addContactListener(listener);
		}
		
		public void removeContactListener(JXContactListener listener){
			ContactManager.getInstance().removeContactListener(listener);
		}
		
		/**
		 * Uses the session's current username from Login.getLoginUsername as the key for
		 * fetchNickname.
		 */
		public String getCurrentUserNickname() throws JXException{
			return ContactManager.getInstance().fetchNickname(Login.getInstance().getLoginUsername());
		}
		
		public String getContactNickname(String username) throws JXException{
			return ContactManager.getInstance().fetchNickname(username);
		}
		
		public void setCurrentUserNickname(String nickname) throws JXException{
			ContactManager.getInstance().setNickname(nickname);
		}

		/**
		 * Returns the contact list produced by fetchContactNicknames as is.
		 */
		public List<JXContact> asyncContactNickname() throws JXException{
			return ContactManager.getInstance().fetchContactNicknames();
		}
	}
	
	/**
	 * GroupChat facade; every method forwards to GroupChatManager except loadAllGroupChat, which
	 * calls MessageChatManager.clearGroups.
	 */
	public static class GroupChat{

		/**
		 * Int codes 1, 2 and 3, meant for the messagePolicy argument of the create methods and
		 * setMessagePolicy; the facade passes the int on without checking its range.
		 */
		public static final int MESSAGE_POLICY_RECANDTIPS = 1;
		public static final int MESSAGE_POLICY_RECOUNTIPS = 2;
		public static final int MESSAGE_POLICY_NOTREC = 3;
		
		private static class SingletonHolder{
			private static final GroupChat INSTANCE = new GroupChat();
		}
		
		private GroupChat(){}
		
		public static GroupChat getInstance(){
			return SingletonHolder.INSTANCE;
		}
		
		/**
		 * Calls only MessageChatManager.clearGroups and returns nothing.
		 */
		public void loadAllGroupChat(){
			MessageChatManager.getInstance().clearGroups();
		}
		
		/**
		 * Public and private creation take the same arguments and differ only in which
		 * GroupChatManager method runs; the returned string is whatever that method returns.
		 */
		public String createPublicGroupChat(String subject, String description, List<String> invitees, boolean needApprovalFlag, boolean addToContactsFlag, int messagePolicy) throws JXException{
			return GroupChatManager.getInstance().createPublicGroup(subject, description, invitees, needApprovalFlag, addToContactsFlag, messagePolicy);
		}
		
		public String createPrivateGroupChat(String subject, String description, List<String> invitees, boolean needApprovalFlag, boolean addToContactsFlag, int messagePolicy) throws JXException{
			return GroupChatManager.getInstance().createPrivateGroup(subject, description, invitees, needApprovalFlag, addToContactsFlag, messagePolicy);
		}
		
		public void invite(String groupId, List<String> invitees) throws JXException{
			GroupChatManager.getInstance().inviteMembers(groupId, invitees);
		}
		
		public void acceptInvatation(String groupId) throws JXException{
			GroupChatManager.getInstance().acceptInvitation(groupId);
		}
		
		public void refuseInvatation(String groupId, String inviter, String reason) throws JXException{
			GroupChatManager.getInstance().refuseInvitation(groupId, inviter, reason);
		}
		
		/**
		 * keyword, start and pageSize go unchanged to searchPublicGroups, which does the paging.
		 */
		public List<JXRestGroupChat.SearchGroupChatResult> queryPublicGroupChatList(String keyword, int start, int pageSize) throws JXException{
			return GroupChatManager.getInstance().searchPublicGroups(keyword, start, pageSize);
		}
		
		public void join(String groupId) throws JXException{
			
			GroupChatManager.getInstance().joinGroup(groupId);
		}
		
		public void applyJoin(String groupId, String reason) throws JXException{
			
			GroupChatManager.getInstance().applyJoin(groupId, reason);
		}

		public void acceptApplication(String groupId, String username) throws JXException{
			
			GroupChatManager.getInstance().acceptApplication(groupId, username);
		}
		
		public void refuseApplication(String groupId, String username, String reason) throws JXException{
			
			GroupChatManager.getInstance().refuseApplication(groupId, username, reason);
		}
		
		public void disband(String groupId) throws JXException{
			
			GroupChatManager.getInstance().disband(groupId);
		}
		
		public void quit(String groupId) throws JXException{
			
			GroupChatManager.getInstance().quit(groupId);
		}
		
		public void kickOut(String groupId, String username) throws JXException{
			
			GroupChatManager.getInstance().kickOut(groupId, username);
		}
		
		public void setSubject(String groupId, String newSubject) throws JXException{
			
			GroupChatManager.getInstance().setSubject(groupId, newSubject);
		}
		
		public void setNickname(String groupId, String nickname) throws JXException{
			
			GroupChatManager.getInstance().setNickname(groupId, nickname);
		}
		
		/**
		 * The nickname is forwarded together with the policy code, so
		 * GroupChatManager.setMessagePolicy receives all three values.
		 */
		public void setMessagePolicy(String groupId, String nickname, int messagePolicy) throws JXException{
			
			GroupChatManager.getInstance().setMessagePolicy(groupId, nickname, messagePolicy);
		}
		
		public void addToBlacklist(String groupId, String username) throws JXException{
			
			GroupChatManager.getInstance().addToBlacklist(groupId, username);
		}
		
		/**
		 * true reads the group's cached blacklist, false fetches it from the server.
		 */
		public List<JXMember> getBlacklist(String groupId, boolean loadFromLocal) throws JXException{
			
			if(loadFromLocal)
				return GroupChatManager.getInstance().getCachedBlacklist(groupId);
			else
				return GroupChatManager.getInstance().fetchBlacklist(groupId);
		}
		
		public void removeBlacklist(String groupId, String username) throws JXException{
			
			GroupChatManager.getInstance().removeBlacklist(groupId, username);
		}
		
		/**
		 * Picks getCachedGroupChats when loadFromLocal is true and fetchGroupChats otherwise.
		 */
		public List<JXGroupChat> getGroupChatList(boolean loadFromLocal) throws JXException{
			
			if(loadFromLocal)
				return GroupChatManager.getInstance().getCachedGroupChats();
			else
				return GroupChatManager.getInstance().fetchGroupChats();
		}
		
		/**
		 * needMemberList is checked first: when true, fetchGroupChatDetails runs and loadFromLocal
		 * is ignored. For example, (id, true, true) still fetches, while (id, true, false) calls
		 * getGroupChatDetails(id, true).
		 */
		public JXGroupChat getGroupChatDetails(String groupId, boolean loadFromLocal, boolean needMemberList) throws JXException{
			
			if(needMemberList)
				return GroupChatManager.getInstance().fetchGroupChatDetails(groupId);
			else
				return GroupChatManager.getInstance().getGroupChatDetails(groupId, loadFromLocal);
		}
		
		/**
		 * true reads cached members, false fetches them from the server.
		 */
		public List<JXMember> getGroupChatMembers(String groupId, boolean loadFromLocal) throws JXException{
			
			if(loadFromLocal)
				return GroupChatManager.getInstance().getCachedMembers(groupId);
			else
				return GroupChatManager.getInstance().fetchMembers(groupId);
		}
		
		/**
		 * Reads only the cached member for the group and declares no JXException.
		 */
		public JXMember getMember(String groupId, String username){
			
			return GroupChatManager.getInstance().getCachedMember(groupId, username);
		}
		
		public void addGroupEventListener(GroupEventListener listener){
			
			GroupChatManager.getInstance().addGroupEventListener(listener);
		}
		
		public void removeGroupEventListener(GroupEventListener listener){
			GroupChatManager.getInstance().removeGroupEventListener(listener);
		}
		
		public void addGroupSubjectEventListener(GroupSubjectEventListener listener){
			
			GroupChatManager.getInstance().addGroupSubjectEventListener(listener);
		}
		
		public void removeGroupSubjectEventListener(GroupSubjectEventListener listener){
			GroupChatManager.getInstance().removeGroupSubjectEventListener(listener);
		}
		
		public void addMemberEventListener(GroupMemberEventListener listener){
			
			GroupChatManager.getInstance().addMemberEventListener(listener);
		}
		
		public void removeMemberEventListener(GroupMemberEventListener listener){
			GroupChatManager.getInstance().removeMemberEventListener(listener);
		}
		
		/**
		 * Package-private, so it is reachable only from com.quavenia.im.chat.manager and not from
		 * applications using this facade.
		 */
		MultiUserChat getMultiUserChat(String roomId){
			return GroupChatManager.getInstance().getMultiUserChat(roomId);
		}
	}
	
	/**
	 * Chatroom facade over ChatroomManager; getChatRoomInfo declares no JXException, while search,
	 * join and leave do.
	 */
	public static class Chatroom{
		
		private static class SingletonHolder{
			private static final Chatroom INSTANCE = new Chatroom();
		}
		
		private Chatroom(){}
		
		public static Chatroom getInstance(){
			return SingletonHolder.INSTANCE;
		}
		
		/**
		 * keyword, start and pageSize go unchanged to searchChatrooms for paging.
		 */
		public List<JXRestChatroom.SearchChatroomResult> getChatroomFromServer(String keyword, int start, int pageSize) throws JXException{
			
			return ChatroomManager.getInstance().searchChatrooms(keyword, start, pageSize);
		}
		
		public JXChatroom getChatRoomInfo(String roomId){
			
			return ChatroomManager.getInstance().getChatroomInfo(roomId);
		}
		
		public void join(String chatroomId) throws JXException{
			
			ChatroomManager.getInstance().joinChatroom(chatroomId);
		}
		
		public void leave(String chatroomId) throws JXException{
			
			ChatroomManager.getInstance().leaveChatroom(chatroomId);
		}
		
		public void addChatroomEventListener(ChatroomEventListener listener){
			
			ChatroomManager.getInstance().addChatroomEventListener(listener);
		}
		
		public void removeChatroomEventListener(ChatroomEventListener listener){
			
			ChatroomManager.getInstance().removeChatroomEventListener(listener);
		}
	}

	/**
	 * Login facade: login variants, state checks, username and logout use the session object from
	 * JXEntityFactory, while account creation, connection listeners and reconnect use
	 * MessageChatManager.
	 */
	public static class Login{
		
		private static class SingletonHolder {
			private static final Login INSTANCE = new Login();
		}
		
		private Login(){}

		public static Login getInstance(){
			return SingletonHolder.INSTANCE;
		}
		
		/**
		 * 从远程服务器注册改用户名的账号
		 * @throws JXException
         */
		public boolean createAccountFromServer(String username, String password) throws JXException{
			return MessageChatManager.getInstance().createAccount(username, password);
		}

		/**
		 * Returns the string from registerCustomerAccount unchanged.
		 */
		public String registerWithConfig() throws JXException{
			return MessageChatManager.getInstance().registerCustomerAccount();
		}

		/**
		 * No return value; the outcome of this and of each other login variant reaches the caller
		 * only through the JXLoginCallback.
		 */
		public void login(String username, String password, JXLoginCallback callback){
			JXEntityFactory.getInstance().getSession().login(username, password, callback);
		}

		public void loginByCustomId(String customId, JXLoginCallback callback) {
			JXEntityFactory.getInstance().getSession().loginByCustomId(customId, callback);
		}

		public void loginByToken(String username, String token, String nickname, JXLoginCallback callback){
			JXEntityFactory.getInstance().getSession().loginByToken(username, token,
					nickname, callback);
		}

		public void loginWithShortToken(String shortToken, JXLoginCallback callback) {
			JXEntityFactory.getInstance().getSession().loginWithShortToken(shortToken, callback);
		}

		public boolean isConnected(){
			return JXEntityFactory.getInstance().getSession().isConnected();
		}

		public void setAutoLogin(boolean autoLogin){
			JXEntityFactory.getInstance().getSession().setAutoLogin(autoLogin);
		}
		
		public boolean isLogged(){
			return JXEntityFactory.getInstance().getSession().isLogged();
		}
		
		public void addConnectionListener(JXConnectionListener listener){
			MessageChatManager.getInstance().addConnectionListener(listener);
		}
		
		public void removeConnectionListener(JXConnectionListener listener){
			MessageChatManager.getInstance().removeConnectionListener(listener);
		}

		/**
		 * Reads the session's current username; Contact.getCurrentUserNickname relies on this
		 * value.
		 */
		public String getLoginUsername(){
			return JXEntityFactory.getInstance().getSession().getCurrentUsername();
		}

		public void logout(){
			JXEntityFactory.getInstance().getSession().logout();
		}

		/**
		 * Same logout as the no-argument form, but hands the callback to the session.
		 */
		public void logout(final JXLogoutCallback callback) {
			JXEntityFactory.getInstance().getSession().logout(callback);
		}
		
		/**
		 * Reconnects by asking MessageChatManager to refresh the session.
		 */
		public void reconnect(){
			MessageChatManager.getInstance().refreshSession();
		}
	}
	
	/**
	 * Conversation facade; every call goes to MessageChatManager.
	 */
	public static class Conversation{
		
		private static class SingletonHolder{
			private static final Conversation INSTANCE = new Conversation();
		}
		
		private Conversation(){}
		
		public static Conversation getInstance(){
			return SingletonHolder.INSTANCE;
		}
		
		public JXConversation getConversation(String key, JXMessage.ChatType convType){
			
			return MessageChatManager.getInstance().getConversation(key, convType);
		}
		
		public JXConversation getCustomerServiceConversation(){
			
			// The customer-service conversation is looked up with a null key and the
			// CUSTOMER_SERVICE chat type.
			return MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
		}
		
		public JXConversation getConversationById(long conversationId){
			
			return MessageChatManager.getInstance().getConversationById(conversationId);
		}
		
		public void loadAllConversations(){
			
			MessageChatManager.getInstance().loadAllConversations();
		}
		
		public List<JXConversation> getAllConversations(){
			
			return MessageChatManager.getInstance().getConversations();
		}
		
		/**
		 * Sorting is done by MessageChatManager.resetConversations.
		 */
		public void sort(){
			MessageChatManager.getInstance().resetConversations();
		}
		
		public int getAllUnreadCount(){
			
			return MessageChatManager.getInstance().getUnreadCount();
		}
		
		/**
		 * Returns the int result of MessageChatManager.removeConversation unchanged;
		 * removeAllConversation does the same for removeAllConversations.
		 */
		public int removeConversation(long conversationId){
			
			return MessageChatManager.getInstance().removeConversation(conversationId);
		}
		
		public int removeAllConversation(){
			
			return MessageChatManager.getInstance().removeAllConversations();
		}
	}
	
	/**
	 * McsUser facade: workgroup requests, transfers and queues go to WorkgroupSessionManager,
	 * feature flags are read from MessageChatManager's develop config, the message box comes from
	 * MessageBoxManager, and setMessagesAsRead calls the REST interface directly.
	 */
	public static class McsUser{
		
		private static class SingletonHolder {
			private static final McsUser INSTANCE = new McsUser();
		}
		
		private McsUser(){}
		
		public static McsUser getInstance(){
			return SingletonHolder.INSTANCE;
		}

		public boolean requestCustomerService(String workgroupId) throws JXException{
			
			return WorkgroupSessionManager.getInstance().requestCustomerService(workgroupId);
		}
		
		/**
		 * The overload with info calls requestCustomerServiceWithInfo instead of
		 * requestCustomerService.
		 */
		public boolean requestCustomerService(String workgroupId, String info) throws JXException{
			
			return WorkgroupSessionManager.getInstance().requestCustomerServiceWithInfo(workgroupId, info);
		}
		
		public void transferCustomerService(String workgroupId) throws JXException{
			
			WorkgroupSessionManager.getInstance().transferToCs(workgroupId);
		}
		
		public void transferCustomerService(String workgroupId, String info) throws JXException{
			
			WorkgroupSessionManager.getInstance().transferToCsWithInfo(workgroupId, info);
		}
		
		/**
		 * Both cancelWait and closeSession call exitQueue; the only difference is the flag, false
		 * here and true in closeSession.
		 */
		public void cancelWait(String workgroupId) throws JXException{
			WorkgroupSessionManager.getInstance().exitQueue(workgroupId, false);
		}
		
		public List<JXWorkgroup> getCustomerServices() throws JXException{
			
			return WorkgroupSessionManager.getInstance().fetchWorkgroups();
		}

		public void addMcsStatusListener(JXMcsStatusListener listener){
			
			WorkgroupSessionManager.getInstance().addMcsStatusListener(listener);
		}
		
		public void removeMcsStatusListener(JXMcsStatusListener listener){
			WorkgroupSessionManager.getInstance().removeMcsStatusListener(listener);
		}

		public void addUserSelfQueueListeners(JXUserSelfQueueListener listener) {
			WorkgroupSessionManager.getInstance().addUserSelfQueueListener(listener);
		}

		public void removeUserSelfQueueListeners(JXUserSelfQueueListener listener) {
			WorkgroupSessionManager.getInstance().removeUserSelfQueueListener(listener);
		}

		/**
		 * Returns WorkgroupSessionManager's current workgroup as is.
		 */
		public JXWorkgroup isNeedRequest(){

			return WorkgroupSessionManager.getInstance().getCurrentWorkgroup();
		}

		public void transferRobot(String info) throws JXException{
			WorkgroupSessionManager.getInstance().transferToRobot(info);
		}

		/**
		 * Parameters arrive as content then tag but are passed to saveReceivedMessage as tag then
		 * content.
		 */
		public void saveEvaluateFeedbackMessage(String content, String evaluateTag){
			WorkgroupSessionManager.saveReceivedMessage(evaluateTag, content);
		}

		public List<String> getQuickQuestions(){
			return MessageChatManager.getInstance().getQuickQuestions();
		}

		/**
		 * Uses the head image URL from the develop config when one is loaded, and otherwise a
		 * fixed default URL.
		 */
		public String getAgentHeadImg(){
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return MessageChatManager.getInstance().getDevelopConfig().getHeadImgUrl();
			}
			else
				return "http://web.imservice.example/images/agent.png";
		}

		/**
		 * Like the other develop-config flags below, this returns false whenever no develop config
		 * is loaded.
		 */
		public boolean isVisitorSatisfyOpen(){
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return MessageChatManager.getInstance().getDevelopConfig().isSatisfactionOpen();
			}
			return false;
		}

		public void closeSession(String workgroupId) throws JXException{
			WorkgroupSessionManager.getInstance().exitQueue(workgroupId, true);
		}

		public String getLeaveMsgWebUrl(String distributionOrgName){
			return JXConfigManager.getInstance().getLeaveMsgWebUrl(distributionOrgName);
		}

		public void sendChatStateMessage(String content, String state){
			// Parameters arrive as content then state but are passed to sendChatStateMessage as
			// state then content.
			WorkgroupSessionManager.sendChatStateMessage(state, content);
		}


		public boolean isPrepareMsgFlagOpen() {
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return MessageChatManager.getInstance().getDevelopConfig().isPrepareMsgFlagOpen();
			}
			return false;
		}

		public boolean isCustomerSendEmoticonEnable() {
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return MessageChatManager.getInstance().getDevelopConfig().isEmoticonEnabled();
			}
			return false;
		}

		public boolean isCustomerSendFileEnable() {
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return MessageChatManager.getInstance().getDevelopConfig().isFileEnabled();
			}
			return false;
		}

		public int getMessageBoxUnReadCount() throws JXException{
			return MessageBoxManager.getInstance().getUnReadCount();
		}

		public List<JXMessage> getMessagesInBox(int start, int pageSize) throws JXException{
			return MessageBoxManager.getInstance().getMessages(start, pageSize);
		}

		/**
		 * Marks the current user's message-box messages as read with an HTTP PUT to the
		 * messages-read URI. The call succeeds only when both the HTTP status and the JSON body
		 * code are 200; a 401 triggers one token refresh and one resend.
		 */
		public void setMessagesAsRead() throws JXException{
			try {
				String uri = JXEntityFactory.getInstance().getUri().getMessagesReadUri();
				String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);
				// attempt counts requests already sent, so a second 401 can be told apart from the
				// first.
				int attempt = 1;
				boolean done = false;
				// on 401 the token is refreshed once and the request is retried
				while(!done){
					// Headers and body are rebuilt on every pass, so a resend after refreshToken
					// reads the new token into X-Token.
					Map headers = new HashMap();
					// Timeout header sent as the string "30000" along with each request.
					headers.put("jxtimeout", String.valueOf(30000));
					headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
					JSONObject body = new JSONObject();
					body.put("username", JXEntityFactory.getInstance().getSession().getCurrentUsername());
					// The body is a JSON object holding only the session's current username.
					JXResponseEntity entity = JXHttpClient.getInstance().execute(requestUrl, headers, body.toString(), "PUT");
					if(entity == null){
						throw new JXException(JXErrorCode.UNKNOWN, "set messages as read , response is empty");
					}
					// HTTP 200 alone is not success; the JSON body must also carry a code field
					// equal to 200.
					if(entity.getCode() == 200){
						done = true;
						String content = entity.getContent();
						if(TextUtils.isEmpty(content)){
							throw new JXException(JXErrorCode.UNKNOWN, "set messages as read , response content is empty");
						}
						// getInt throws JSONException when the body is not JSON or has no code
						// field; the catch below turns that into a JXException.
						int code = new JSONObject(content).getInt("code");
						if(code != 200){
							throw new JXException(JXErrorCode.UNKNOWN, "set messages as read , response code = " + code);
						}
						// With done set, this continue leaves the loop.
						continue;
					}
					// Trace: a 401 with attempt 1 falls through to refresh and resend; a second
					// 401 has attempt 2, so it throws here with status 401, as does any other
					// non-200 status on the first try.
					if(entity.getCode() != 401 || attempt > 1){
						throw new JXException(JXErrorCode.UNKNOWN, "set messages as read , response status code = " + entity.getCode());
					}
					attempt++;
					JXLog.i(JXLog.Module.mcs, "JXImRestManager", "set messages as read ",
							"request rest interface 401, now refresh token...");
					// After the token refresh, the loop sends the request again with fresh
					// headers.
					LoginInfoManager.getInstance().refreshToken();
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXImRestManager", "setMessagesAsRead", "setMessagesAsRead occur exception.", e);
				// A JXException raised above is rethrown unchanged so its message survives; any
				// other exception becomes a generic UNKNOWN JXException after being logged.
				if(e instanceof JXException){
					throw (JXException) e;
				}
				throw new JXException(JXErrorCode.UNKNOWN, "set messages as rea , occur exception.");
			}
		}

		/**
		 * true only when the audio permission string equals "true" exactly; any other value,
		 * including null, gives false, as does a missing develop config. canSendVideo applies the
		 * same rule to the video permission.
		 */
		public boolean canSendAudio(){
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return "true".equals(MessageChatManager.getInstance().getDevelopConfig().getMediaPermission().getAudio());
			}
			return false;
		}

		public boolean canSendVideo(){
			if(MessageChatManager.getInstance().getDevelopConfig() != null){
				return "true".equals(MessageChatManager.getInstance().getDevelopConfig().getMediaPermission().getVideo());
			}
			return false;
		}
	}
	
	/**
	 * Config facade: chat settings go to ChatConfig, receipt settings to ReceiptConfig, and
	 * tenant, package, customer config, locale and auto-clear go to JXConfigManager.
	 */
	public static class Config{
		
		private static class SingletonHolder{
			private static final Config INSTANCE = new Config();
		}
		
		private Config(){}
		
		public static Config getInstance(){
			return SingletonHolder.INSTANCE;
		}
		
		public int getLoadMessageSize(){
			return ChatConfig.getInstance().getLoadMessageSize();
		}
		
		public void setLoadMessageSize(int count){
			ChatConfig.getInstance().setLoadMessageSize(count);
		}
		
		public boolean isAddFriendAuto(){
			return ChatConfig.getInstance().isAddFriendAuto();
		}
		
		public void setAddFriendAuto(boolean isAuto){
			ChatConfig.getInstance().setAddFriendAuto(isAuto);
		}
		
		public boolean isJoinPublicGroupAuto(){
			return ChatConfig.getInstance().isJoinPublicGroupAuto();
		}
		
		public void setJoinPublicGroupAuto(boolean isAuto){
			ChatConfig.getInstance().setJoinPublicGroupAuto(isAuto);
		}
		
		public boolean isJoinGroupAutoByInvite(){
			return ChatConfig.getInstance().isJoinGroupAutoByInvite();
		}
		
		public void setJoinGroupAutoByInvite(boolean isAuto){
			ChatConfig.getInstance().setJoinGroupAutoByInvite(isAuto);
		}
		
		public boolean isDeliveryRequired(){
			return ReceiptConfig.getInstance().isDeliveryRequired();
		}
		
		public void setDeliveryRequired(boolean isReceiptRequired){
			ReceiptConfig.getInstance().setDeliveryRequired(isReceiptRequired);
		}
		
		public boolean isDisplayRequired(){
			return ReceiptConfig.getInstance().isDisplayRequired();
		}
		
		public void setDisplayRequired(boolean isReceiptRequired){
			ReceiptConfig.getInstance().setDisplayRequired(isReceiptRequired);
		}
		
		public boolean isAllowSendDisplay(){
			return ReceiptConfig.getInstance().isAllowSendDisplay();
		}
		
		public void setAllowSendDisplay(boolean isAllow){
			ReceiptConfig.getInstance().setAllowSendDisplay(isAllow);
		}

		/**
		 * Stores the org name as the tenant id, the value reportBugs compares with its constant.
		 */
		public void setOrgName(String orgName){
			JXConfigManager.getInstance().setTenantId(orgName);
		}

		/**
		 * get the package name of your application
         */
		public String getPackageName(){
			return JXConfigManager.getInstance().getPackageName();
		}

		public boolean isAutoDeleteConversation(){
			return ChatConfig.getInstance().isAutoDeleteConversation();
		}

		public void setAutoDeleteConversation(boolean autoDeleteConversation){
			ChatConfig.getInstance().setAutoDeleteConversation(autoDeleteConversation);
		}

		public boolean allowSendMessageToStrangers() {
			return ChatConfig.getInstance().allowSendMessageToStrangers();
		}

		public void setAllowSendToStrangers(boolean allowSendToStrangers) {
			ChatConfig.getInstance().setAllowSendToStrangers(allowSendToStrangers);
		}

		/**
		 * Reads the delete-local-data flag from ChatConfig; setDeleteLocalData below sets it.
		 */
		public boolean deleteLocalData() {
			return ChatConfig.getInstance().deleteLocalData();
		}

		public void setDeleteLocalData(boolean deleteLocalData) {
			ChatConfig.getInstance().setDeleteLocalData(deleteLocalData);
		}

		/**
		 * Maps a message type to its size limit. IMAGE, FILE, VIDEO and VOICE each have their own
		 * getter, and any other type, including null, falls through to the voice limit; for
		 * example, a TEXT type returns getVoiceMaxSize.
		 */
		public int getFileMsgMaxSize(JXMessage.Type type){

			if(type == JXMessage.Type.IMAGE)
				return ChatConfig.getInstance().getImageMaxSize();
			else if(type == JXMessage.Type.FILE)
				return ChatConfig.getInstance().getFileMaxSize();
			else if(type == JXMessage.Type.VIDEO)
				return ChatConfig.getInstance().getVideoMaxSize();
			else if(type == JXMessage.Type.VOICE)
				return ChatConfig.getInstance().getVoiceMaxSize();
			return ChatConfig.getInstance().getVoiceMaxSize();
		}

		public int getVideoMsgDuration() {
			return ChatConfig.getInstance().getVideoMsgDuration();
		}

		public void setCustomerConfig(JXCustomerConfig config){
			JXConfigManager.getInstance().setCustomerConfig(config);
		}

		public JXCustomerConfig getCustomerConfig(){
			return JXConfigManager.getInstance().getCustomerConfig();
		}

		/**
		 * Sets the locale on JXConfigManager.
		 */
		public void setLanguage(Locale lang){
			JXConfigManager.getInstance().setLocale(lang);
		}

		/**
		 * Forwards the flag to JXConfigManager.setAutoClearEnabled.
		 */
		public void enableMessageGroupByChannelNo(boolean enabled){
			JXConfigManager.getInstance().setAutoClearEnabled(enabled);
		}
	}
}
