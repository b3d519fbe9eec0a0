/*
 * Handles the user side of customer-service workgroups over XMPP: joining a workgroup queue for a
 * human agent, a transfer or a robot, following the server's invitation into a multi-user chat
 * room, leaving the queue or session, and rejoining a room after reconnecting. Public calls and
 * Smack listener callbacks share two pieces of state: the customer-service JXConversation from
 * MessageChatManager (skillsId, sessionId, session status, saved through the conversation manager)
 * and the sessions list of joined rooms. initialize must run with a live connection before the
 * request methods, which otherwise fail with 1009 in checkConnected. reset and onConnectionClosed
 * undo that wiring. Progress goes to JXUserSelfQueueListener as numeric status values and onEnded
 * codes, and agent offline events go to JXMcsStatusListener.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.callback.McsParticipantStatusListener;
import com.quavenia.im.callback.McsUserStatusListener;
import com.quavenia.im.chat.common.config.DeveloperConfig;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.mcs.SessionTimestampProvider;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.chat.mcs.packet.HiddenExtension;
import com.quavenia.im.chat.mcs.packet.LeaveWordExtension;
import com.quavenia.im.chat.mcs.packet.RobotIQ;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.Destroy;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import org.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import org.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import org.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import org.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import org.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import org.jivesoftware.smackx.workgroup.packet.QueueDetails;
import org.jivesoftware.smackx.workgroup.packet.QueueOverview;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import org.jivesoftware.smackx.workgroup.packet.SessionID;
import org.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupManager;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupQueueListener;
import com.quavenia.jivesoftware.smackx.workgroup.user.Workgroup;
import org.jxmpp.util.XmppStringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作组管理类，包含获取当前工作组、请求人工客服,排队、离开工作组等
 */

class WorkgroupSessionManager {

    /**
     * Created lazily by getInstance. No other code in this class assigns it, so one manager serves
     * the whole process.
     */
    private static WorkgroupSessionManager instance;
    /**
     * Set only by initialize. While it is null, checkConnected throws 1009, so every public
     * request fails before it touches any state.
     */
    private XMPPConnection connection;
    private MultiUserChatManager multiUserChatManager;
    /**
     * Both listener lists are copy-on-write, so a callback loop walks a snapshot. A listener added
     * or removed during a callback takes effect from the next notification.
     */
    private List<JXMcsStatusListener> mcsStatusListeners = new CopyOnWriteArrayList<JXMcsStatusListener>();
    private List<JXUserSelfQueueListener> userSelfQueueListeners = new CopyOnWriteArrayList<JXUserSelfQueueListener>();
    /**
     * Holds the rooms this user has joined. Entries are matched by roomJid only (see
     * RoomSession.equals). checkSession and the invitation listener add entries while holding
     * sessionLock, and reset walks the list to strip room listeners.
     */
    private List<RoomSession> sessions = new ArrayList<RoomSession>();
    private boolean initialized = false;
    private WorkGroupManager workGroupManager;
    /**
     * Taken only while a room-destroy presence is handled, so two destroy notices are processed
     * one after the other.
     */
    private Object destroyLock = new Object();
    /**
     * Guards status changes to the customer-service conversation and additions to sessions. Public
     * exit calls and listener threads both change that state.
     */
    private Object sessionLock = new Object();
    /**
     * Cache of workgroups filled by fetchWorkgroups and read by findWorkgroup to set conversation
     * subjects. It stays empty until a fetch succeeds, and subjects are then left unchanged.
     */
    private List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();


    /**
     * Private so that instances come only from getInstance.
     */
    private WorkgroupSessionManager(){

    }

    /**
     * 获取单例
     * @return {@link WorkgroupSessionManager}
     */
    public static WorkgroupSessionManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // class lock, stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (WorkgroupSessionManager.class) {
                // Check if we need to re-check the condition to see if the
                // instance is null.
                if (instance == null) {
                    instance = new WorkgroupSessionManager();
                }
            }
        }
        return instance;
    }

    static {
        // Runs once, when the class is loaded, so the parsers for queue status, session, offer and
        // workgroup packets are registered with Smack before initialize attaches any listener.
        // Without them those stanzas would reach the listeners unparsed.
        ProviderManager.addExtensionProvider("queue-status", "http://jabber.org/protocol/workgroup", new QueueUpdate.Provider());
        ProviderManager.addExtensionProvider("session", "http://jivesoftware.com/protocol/workgroup", new SessionID.Provider());
        ProviderManager.addExtensionProvider(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE, new QueueOverview.Provider());
        ProviderManager.addExtensionProvider("notify-queue-details", "http://jabber.org/protocol/workgroup", new QueueDetails.Provider());
        ProviderManager.addIQProvider("offer", "http://jabber.org/protocol/workgroup", new OfferRequestProvider());
        ProviderManager.addIQProvider("offer-revoke", "http://jabber.org/protocol/workgroup", new OfferRevokeProvider());
        ProviderManager.addIQProvider("workgroups", "http://jabber.org/protocol/workgroup", new AgentWorkgroups.Provider());
        ProviderManager.addIQProvider("agent-status-request", "http://jabber.org/protocol/workgroup", new AgentStatusRequest.Provider());
        ProviderManager.addExtensionProvider("workgroup", "http://jabber.org/protocol/workgroup", new WorkgroupInformation.Provider());

        // Registers parsers for the custom namespaces. RobotIQ is the reply type that joinQueue
        // tests for to switch into robot service, and LeaveWordExtension and the timestamp
        // provider are parsed for use elsewhere.
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:session", new SessionTimestampProvider());
        ProviderManager.addIQProvider("robot", "jx:mcs:robot", new RobotIQ.Provider());
        ProviderManager.addExtensionProvider("leaveword", "jx:mcs:leaveword", new LeaveWordExtension.Provider());
    }

    /**
     * Runs once per connection lifecycle; later calls do nothing until reset clears the flag.
     * The stored conversations are loaded on that first call.
     */
    final void initialize(XMPPConnection connection) {
        // The flag is set first, so a repeated call returns at once instead of adding a second
        // copy of each listener to the workgroup manager.
        if (!initialized) {
            initialized = true;
            this.connection = connection;
            multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
            workGroupManager = WorkGroupManager.getInstanceFor(connection);

            // These two listeners deliver invitations and queue position or departure events.
            // reset removes exactly these instances, so an initialize after a reset adds them back
            // without duplicates.
            workGroupManager.addInvitationListener(invitationListener);
            workGroupManager.addWorkGroupQueueListener(queueListener);
            MessageChatManager.getInstance().loadAllConversations();

            // The robot presence listener sees only presence stanzas that carry a robot element in
            // the jx:mcs:robot namespace. It runs asynchronously on Smack's executor.
            StanzaTypeFilter presenceTypeFilter = new StanzaTypeFilter(Presence.class);
            StanzaExtensionFilter robotExtensionFilter = new StanzaExtensionFilter("robot", "jx:mcs:robot");
            connection.addAsyncStanzaListener(robotPresenceListener, new AndFilter(presenceTypeFilter, robotExtensionFilter));

            // A synchronous listener on every chat-type message. Each message is handled in
            // arrival order on the connection's processing thread before the next one.
            connection.addSyncStanzaListener(new RobotChatEndListener(), MessageTypeFilter.CHAT);
        }
    }

    /**
     * Removes the workgroup listeners and the listeners of every tracked room, then clears the
     * flag so the next initialize performs full setup again. The sessions list itself is kept;
     * onConnectionClosed clears it.
     */
    final void reset() {
        if (workGroupManager != null) {
            workGroupManager.removeInvitationListener(invitationListener);
            workGroupManager.removeWorkGroupQueueListener(queueListener);
        }
        // Room listeners are removed by the JID stored in each RoomSession. A room that was joined
        // but never added to sessions keeps its listeners.
        if(sessions != null && multiUserChatManager != null) {
            for (int i = 0; i < sessions.size(); i++) {
                multiUserChatManager.getMultiUserChat(sessions.get(i).roomJid).removeListeners();
            }
        }
        initialized = false;
    }

    /**
     * Runs on a normal close. If the customer-service conversation is still live and has a
     * workgroup, the user is first taken out of that queue. After that the next checkSession is
     * set to be skipped, listeners are reset, and the room list is emptied.
     */
    final void onConnectionClosed() {
        JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
        if(conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived && !TextUtils.isEmpty(conversation.getSkillsId())){

            try {
                // Sends a depart request to the workgroup and waits for the reply. Any failure is
                // swallowed so that closing continues to the cleanup below.
                DepartQueuePacket packet = new DepartQueuePacket(workgroupJid(conversation.getSkillsId()));
                connection.createPacketCollectorAndSend(packet).nextResultOrThrow();
            }catch (Exception e){

            }
        }

        // Makes the first authentication after a close skip rejoining rooms (see checkSession).
        ignoreNextAuth = true;
        reset();
        JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","clearMcsCache","connection closed normal ,now clear mcsCache cache.");
        if(sessions != null) {
            sessions.clear();
        }
    }

    /**
     * 获取当前工作组
     * @return {@link JXWorkgroup}<br />
     * 返回null则表示当前没有工作组
     */
    public final JXWorkgroup getCurrentWorkgroup(){
        // Returns a workgroup only if the conversation is neither deactivated nor in robot
        // service, has a skillsId and a sessionId, and the room for that session is joined.
        // Example: status Waiting, skillsId "sales", sessionId "abc" and a joined room
        // "abc@<workgroupDomain>" give JXWorkgroup("sales", subject). The unevaluated message is
        // removed on every call, even when null is returned.
        JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
        conversation.removeUnevaluatedMessage();

        if(conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived || conversation.getSessionStatus() == JXConversation.SessionStatus.ROBOT_Service){
            return null;
        }

        if(TextUtils.isEmpty(conversation.getSkillsId())){
            return null;
        }
        String sessionId = conversation.getSessionId();
        if(TextUtils.isEmpty(sessionId))
            return null;


        // Before initialize the manager is null, so the result is null.
        if(multiUserChatManager != null){
            String roomJid = roomJid(sessionId);
            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);

            if(multiUserChat.isJoined()){
                return new JXWorkgroup(conversation.getSkillsId(),conversation.getSubject());
            }
        }

        return null;

    }

    /**
     * 请求人工客服
     *
     * @param skillsId
     * 				工作组ID
     *
     * @return boolean
     * @throws JXException
     * 			[1005,1009] <br/>
     *
     */
    public final synchronized boolean requestCustomerService(String skillsId) throws JXException {
        // Type 2 asks for a human agent. Being synchronized, this waits while another join or exit
        // holds this instance.
        return joinWorkgroup(skillsId, 2, null);
    }

    /**
     * userInfo is passed unchanged to Workgroup.joinQueue as the last argument.
     */
    public final synchronized boolean requestCustomerServiceWithInfo(String skillsId,String userInfo) throws JXException {
        return joinWorkgroup(skillsId, 2, userInfo);
    }

    /**
     * 	加入工作组
     *
     * @param skillsId
     * 				工作组ID
     * @param type
     * 				排队类型(1:转接工作组,2:请求人工,3:转接机器人)
     *
     * @return boolean
     * @throws JXException
     * 			[1002,1005,1009,1700,1812,1832,1840] <br/>
     *
     */
    private synchronized boolean joinWorkgroup(String skillsId,int type, String userInfo) throws JXException{

        // The tag only labels log lines. Unknown type values log as "transferCs".
        String tag = "transferCs";
        if(type == 2){
            tag = "requestCs";
        }else if(type == 3){
            tag = "transferRobot";
        }

        try {
            // A failed check throws JXException 1009. The catch below rethrows it unchanged
            // through the JXException branch.
            checkConnected();

            // Status 1 goes to every listener before any network call, so listeners see it even
            // when the request then fails.
            for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                listener.onUserSelfStatus(skillsId, 1, null);
            }

            //判断当前正在会话中，是否是相同工作组，如果非相同工作组，直接离开，如果是相同工作组，不做任何操作，也不用离开重新请求
            JXWorkgroup currentWorkgroup = getCurrentWorkgroup();
            // Only a different workgroup makes the code leave the current room. With the same
            // workgroup, or no current one, it goes straight on to joinQueue.
            if(currentWorkgroup != null && !currentWorkgroup.getMcsId().equals(skillsId)){
                JXLog.w(JXLog.Module.mcs,"JXMcsUserManager",tag,"current can't request other workGroup, old = " + currentWorkgroup.getMcsId()
                        + ", current :" + skillsId);
                JXConversation conversation = MessageChatManager.getInstance().getConversation(currentWorkgroup.getMcsId(), JXMessage.ChatType.CUSTOMER_SERVICE);
                String sessionId = conversation.getSessionId();
                if(!TextUtils.isEmpty(sessionId)){
                    MultiUserChat multiUserChat;
                    String roomJid = roomJid(sessionId);
                    try {
                        multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
                        multiUserChat.leave();
                    }catch (Exception e){
                        JXLog.w(JXLog.Module.mcs,"JXMcsUserManager",tag,"request other group, sessionId = " + sessionId);
                    }

                    // The entry is built with the new skillsId, but removal still finds the old
                    // one because equality compares roomJid only.
                    RoomSession roomSession = new RoomSession(roomJid, skillsId);
                    if(sessions != null && sessions.contains(roomSession)){
                        sessions.remove(roomSession);
                    }

                }
            }


            String workgroupJid = workgroupJid(skillsId);
            Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);

            joinQueue(skillsId, workgroup, type,userInfo);

        }catch (Exception e){

            // Every failure ends in a JXException. For an XMPP error, service_unavailable or
            // not_authorized give 1832 (with the server prompt) when an offline-reception element
            // is present, 1812 when a robot element is present, and 1700 otherwise. forbidden
            // gives 1840, internal_server_error gives SERVER_ERROR, and any other condition gives
            // a JXException without a code.
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager",tag,"request failed, skillsId:" + skillsId + ", type:" + type ,e);

            if(e instanceof XMPPException.XMPPErrorException){

                XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
                if(error == null){
                    throw new JXException("connect failure or server reject this request.");
                }

                if(error.getCondition() == XMPPError.Condition.service_unavailable || error.getCondition() == XMPPError.Condition.not_authorized){
                    String condition = error.getCondition().toString();


                    // Before the exception is thrown, a live session for this workgroup is left,
                    // dropped from sessions, marked Deactived and saved. The caller therefore
                    // finds no active room afterwards.
                    JXConversation conversation = MessageChatManager.getInstance().getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                    conversation.setSkillsId(skillsId);
                    String sessionId = conversation.getSessionId();
                    if(!TextUtils.isEmpty(sessionId) && conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived){
                        MultiUserChat multiUserChat;
                        try {
                            multiUserChat = multiUserChatManager.getMultiUserChat(roomJid(sessionId));
                            multiUserChat.leave();
                        }catch (Exception ex){
                            JXLog.w(JXLog.Module.mcs,"JXMcsUserManager", tag,"force robot , leave session failed, sessionId:" + sessionId);
                        }

                        RoomSession roomSession = new RoomSession(roomJid(sessionId), skillsId);
                        if(sessions.contains(roomSession)){
                            sessions.remove(roomSession);
                        }

                        conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                        JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                    }


                    // The offline-reception element is checked before the robot element, so if
                    // both are present the caller gets 1832.
                    OfflineReceptionExtension offlineReceptionExtension = error.getExtension("offlineReception", "jx:mcs:offlineReception");

                    if(offlineReceptionExtension != null ){
                        JXLog.d(JXLog.Module.mcs,"JXMcsUserManager",tag,"ext with  offine reception , condition:" + condition);
                        String msg = offlineReceptionExtension.getPrompt();
                        throw new JXException(1832, msg);
                    }

                    RobotExtension robotExtension = error.getExtension("robot", "jx:mcs:robot");
                    if(robotExtension != null ){
                        JXLog.d(JXLog.Module.mcs,"JXMcsUserManager",tag,"ext only with robot, condition:" + condition);
                        throw new JXException(1812,"can't find customer service online in server, but with robot.");
                    }

                    JXLog.w(JXLog.Module.mcs,"JXMcsUserManager",tag,"hasn't robot or leaveMsg ext.");
                    throw new JXException(1700, "can't find customer service online in server.");

                }else if(error.getCondition() == XMPPError.Condition.forbidden){
                    throw new JXException(1840, "request customer failed, queue User Limit Exceeded.");
                }else if(error.getCondition() == XMPPError.Condition.internal_server_error){
                    throw new JXException(JXErrorCode.SERVER_ERROR, "request customer failed, occur server internal error.");
                } else{
                    throw new JXException("connect failure or server reject this request.");
                }

            }else if(e instanceof JXException){
                throw (JXException) e;
            }else if(e instanceof SmackException.NoResponseException){
                // A server that does not answer maps to NO_RESPONSE. Any other non-XMPP exception
                // becomes the generic message.
                throw new JXException(JXErrorCode.NO_RESPONSE, "request customer service no reponse from server.");
            }else{
                throw new JXException("connect failure or server reject this request.");
            }
        }

        // This is the only normal return. Every failure leaves by an exception, so the result is
        // true whenever it is not thrown.
        return true;
    }

    /**
     *  转接到其他客服工作组
     *
     * @param skillsId
     * 				工作组ID
     * @throws JXException
     * 			[1005,1009]<br/>
     *
     */
    public final void transferToCs(String skillsId) throws JXException {
        // Type 1 transfers to another workgroup. The result is discarded because failures arrive
        // as exceptions.
        this.joinWorkgroup(skillsId,1,null);
    }

    public final void transferToCsWithInfo(String skillsId, String userInfo) throws JXException {
        this.joinWorkgroup(skillsId, 1,userInfo);
    }

    /**
     * 客服转接机器人或者切换到机器人服务
     * @param skillsId
     * @throws JXException
     * 			[1005,1009]<br/>
     */
    public final void transferToRobot(String skillsId) throws JXException {

        // Type 3 asks for robot service. joinQueue sets the ROBOT_Service status before the
        // request is sent.
        this.joinWorkgroup(skillsId,3,null);
    }

    /**
     * Sends the queue request and lets the reply decide the mode. A RobotIQ reply switches the
     * conversation to robot service and saves it. Any other reply clears the robot username and
     * records the skillsId in memory only; the waiting status comes later from the invitation
     * listener. The username sent is the full JID of the connection.
     */
    private void joinQueue(String skillsId,Workgroup workgroup, int type, String userInfo)throws XMPPException, SmackException{
        Map<String, String> userData = new HashMap<String, String>();
        userData.put("username", connection.getUser());

        workgroup.setRequestAccepted();
        MessageChatManager chatManager = MessageChatManager.getInstance();
        JXConversation conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
        if(type == 3){
            conversation.setSessionStatus(JXConversation.SessionStatus.ROBOT_Service);
        }

        //返回机器人信息时转入机器人服务
        IQ iq = workgroup.joinQueue(userData, null, type, JXConfigManager.getInstance().getAppChannel(), userInfo);

        // A non-empty robot username is what exitSession and checkSession test to skip room
        // handling. Setting it here marks the user as served by the robot.
        if(iq instanceof RobotIQ){

            RobotIQ rs = (RobotIQ)iq;

            MessageChatManager.getInstance().setRobotUsername(rs.robotUsername);

            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","joinqueue","with robot, type:" + type);

            conversation.setSkillsId(skillsId);

            // findWorkgroup reads the fetchWorkgroups cache. If the list was never fetched, the
            // subject keeps its previous value.
            if(this.findWorkgroup(skillsId) != null){
                conversation.setSubject(this.findWorkgroup(skillsId).getDisplayName());
            }

            conversation.setSessionStatus(JXConversation.SessionStatus.ROBOT_Service);
            JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);

            // Only a requested robot transfer (type 3) leaves the human room. A robot reply to a
            // human request leaves any existing room untouched.
            if(type == 3){
                String sessionId = conversation.getSessionId();
                if(!TextUtils.isEmpty(sessionId)){
                    MultiUserChat multiUserChat;
                    String roomJid = roomJid(sessionId);
                    try {
                        multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
                        multiUserChat.leave();
                    }catch (Exception ex){
                        JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","joinqueue","force robot , leave session failed, sessionId:" + sessionId,ex);
                    }

                    RoomSession roomSession = new RoomSession(roomJid, skillsId);
                    if(sessions != null && sessions.contains(roomSession)){
                        sessions.remove(roomSession);
                    }
                }
            }

            // Status 3 carries the robot's nickname from the reply.
            for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                    listener.onUserSelfStatus(skillsId, 3, rs.robotNickname);
            }

            return;
        }

        // Clearing the robot username lets exitSession and checkSession act on the chat room again
        // for a human session.
        MessageChatManager.getInstance().setRobotUsername(null);

        JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","joinqueue","with customer service, type:" + type);
        conversation.setSkillsId(skillsId);
    }

    /**
     * 退出排队或会话
     * @param skillsId
     * @param isSession  是否是退出会话或排队
     * @throws JXException   1009 未连接服务器
     *                       1811 不在排队中，排队撤销失败
     *                       9999 撤销会话异常
     */
    public final void exitQueue(String skillsId,boolean isSession)throws JXException{
        // A plain exit passes isEnd false, so a session exit ends the room session and both the
        // status 6 and onEnded callbacks fire.
        this.exitSession(skillsId, isSession, false);
    }


    /**
     * exit queue or Session
     * @param isSession    是否退出会话
     * @param isEnd        为true时以leaveOut离开会话，且退出会话时不回调结束事件
     * @throws JXException   1009 未连接服务器
     *                       1811 不在排队中，排队撤销失败
     *                       9999 撤销会话异常
     */
    public final synchronized void exitSession(String skillsId,boolean isSession,boolean isEnd)throws JXException{

        JXConversation conversation = null;

        // The connection check runs before any state is read, so a disconnected call throws 1009
        // and changes nothing.
        checkConnected();
        String workgroupJid = workgroupJid(skillsId);

        //exit queue
        if(!isSession){

            // A queue exit is allowed only while the conversation is Waiting; otherwise 1811 is
            // thrown before anything is sent. A failed depart request is only logged, and the
            // local state still moves to Deactived below.
            synchronized (sessionLock) {
                MessageChatManager chatManager = MessageChatManager.getInstance();
                conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                if(conversation.getSessionStatus() != JXConversation.SessionStatus.Waiting){
                    JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","cancelWait","session status not in waiting.");
                    throw new JXException(1811,"user not in waiting can't cancel wait!");
                }
            }
            try {
                JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "exit conversation departQueue...");
                workGroupManager.getWorkgroup(workgroupJid).departQueue();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","cancelWait","departQueue exception.",e);
            }
        }
        else {
            MessageChatManager chatManager = MessageChatManager.getInstance();
            conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
        }

        Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);
        workgroup.setRequestAccepted();

        // The room step runs only when the conversation is not deactivated, no robot username is
        // set, and a sessionId exists. In robot service this step is skipped and the code goes
        // straight to deactivating the conversation.
        String sessionId = conversation.getSessionId();
        JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","cancelWait","exitCsConversation conversation:" + conversation);
        //leave muc;
        if(conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived && TextUtils.isEmpty(MessageChatManager.getInstance().getRobotUsername()) && !TextUtils.isEmpty(sessionId)){

            RoomSession roomSession;
            MultiUserChat multiUserChat;

            String roomJid = roomJid(sessionId);
            roomSession = new RoomSession(roomJid, skillsId);
            multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);

            try {
                // The room call depends on the two flags. A queue exit (isSession false) uses
                // leaveOut, a session exit with isEnd false uses endSession, and a session exit
                // with isEnd true uses leaveOut.
                if(isSession && !isEnd){
                    multiUserChat.endSession();
                }else {
                    multiUserChat.leaveOut();
                }
            } catch (SmackException.NotConnectedException e) {
                JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","cancelWait","leaveOut exception, sessionId:" + sessionId,e);
                throw new JXException(1009,"not connected server.");
            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","cancelWait","leaveOut exception,sessionId:"+sessionId,e);
                throw new JXException(JXErrorCode.UNKNOWN,"cancel session exception sessionId=" + sessionId);
            }
            sessions.remove(roomSession);

        }

        try {
            // A save failure is only logged, so the in-memory status is Deactived even when it was
            // not stored.
            conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
            JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
            JXLog.w(JXLog.Module.mcs,"JXMcsUserManager","cancelWait","conversation change to deactive.");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","cancelWait", "updateMucStatus exception, skillsId:" + skillsId + ", sessionID:" + sessionId,e);
        }

        // A queue exit reports status 6 and end code 1822. A session exit reports 6 and 1833 only
        // when isEnd is false. When isEnd is true no callback fires here, because departedQueue
        // sends its own.
        if(!isSession){
            for(JXUserSelfQueueListener listener : userSelfQueueListeners){

                //退出排队
                listener.onUserSelfStatus(skillsId, 6, null);

                listener.onEnded(skillsId,1822);
            }
        }else {

            if(!isEnd){
                for(JXUserSelfQueueListener listener : userSelfQueueListeners){

                    //退出会话
                    listener.onUserSelfStatus(skillsId, 6, null);

                    listener.onEnded(skillsId,1833);
                }
            }

        }



    }

    /**
     * 获取工作组列表
     */
    public final List<JXWorkgroup> fetchWorkgroups() throws JXException {

        // Fetches the workgroup list over HTTP with at most two attempts. The second attempt
        // happens only after a 401 on the first, once the token has been refreshed. A fully parsed
        // list replaces the cache, and the method returns that fresh list rather than the cache
        // itself.
        try {
            checkConnected();

            List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();

            //constructing url
            JXUri uri = JXEntityFactory.getInstance().getUri();
            String suffix = uri.getWorkgroupsPath();
            String url = JXConfigManager.getInstance().getRequestUrl(suffix);
            // The app channel is added as the only query parameter, and only when it is non-empty.
            if(!TextUtils.isEmpty(JXConfigManager.getInstance().getAppChannel())){
                url += "?appChannel=" + JXConfigManager.getInstance().getAppChannel();
            }

            boolean success = false;
            // Trace: if the first call gets 401, tryCount becomes 2, the token is refreshed and
            // the loop runs again. A second 401 fails the tryCount <= 1 test and throws. An HTTP
            // 200 with body code 200 sets success and ends the loop.
            int tryCount = 1;
            while(tryCount <= 2 && !success) {

                Map<String, String> headers = new HashMap<String, String>();
                // The headers are rebuilt on each pass, so a retry carries the token obtained by
                // refreshToken.
                headers.put("jxtimeout", String.valueOf(30000));
                headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
                JXResponseEntity entity = JXHttpClient.getInstance().execute(url, headers, null, "GET");
                int statusCode = entity.getCode();
                String response = entity.getContent();

                if (statusCode == 200 ) {
                    //analysis json
                    JSONObject jsonObject = new JSONObject(response);
                    // An HTTP 200 whose JSON code is not 200 throws without a retry. A missing
                    // "code", "workgroups" or name field throws a JSONException, which the outer
                    // catch turns into the generic failure.
                    int code = jsonObject.getInt("code");
                    if(200 == code){
                        JSONArray jsonArray = jsonObject.getJSONArray("workgroups");
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject workgroupObject = jsonArray.getJSONObject(i);
                            String mcsId = workgroupObject.getString("workgroupName");
                            String displayName = workgroupObject.getString("displayName");
                            workgroups.add(new JXWorkgroup(mcsId,displayName));
                        }
                        // The cache is replaced only after the whole array has parsed, so a
                        // malformed entry leaves the previous list intact.
                        this.workgroups.clear();
                        this.workgroups.addAll(workgroups);
                        success = true;
                    }else{
                        JXLog.w(JXLog.Module.mcs,"JXMcsUserManager","getCustomerServices","get customer service error , rest response code:" + code);
                        throw new JXException();
                    }

                }else{
                    JXLog.w(JXLog.Module.mcs,"JXMcsUserManager","getCustomerServices","http response status code:" + statusCode);

                    if(statusCode == 401 && tryCount <= 1){
                        tryCount++;
                        JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","getCustomerServices","request rest interface 401, now refresh token...");
                        LoginInfoManager.getInstance().refreshToken();
                    }else{
                        throw new JXException();
                    }
                }
            }

            return workgroups;


        }catch (Exception e){
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","getCustomerServices","get customer services list occur error.",e);

            // Failures map to one type: a JXException passes through, a socket timeout becomes
            // NO_RESPONSE, and anything else becomes a generic JXException.
            if(e instanceof JXException){
                throw (JXException) e;
            }else if(e instanceof SocketTimeoutException){
                throw new JXException(JXErrorCode.NO_RESPONSE,"get customer services group timeout.");
            }else {
                throw new JXException("get customer services group failed.");
            }
        }
    }


    /**
     *	get workgroup destination
     *	获取workgroup target jid
     * @param workgroupId
     * 				workgroup id
     * @return
     * 			String
     */
    private static String workgroupJid(String workgroupId){
        return JXConfigManager.getInstance().getAppKey()+"_"+workgroupId+"@workgroup."+JXConfigManager.domain;
    }

    /**
     * 根据jid获取会话id
     * @param jid
     *            jid
     * @return String
     */
    private static String sessionIdFromJid(String jid){
        return jid.substring(0, jid.indexOf("@"));
    }

    /**
     * 根据会话id获取会话在服务端关联的jid
     * @param sessionId
     *            会话id
     * @return String
     */
    private static String roomJid(String sessionId){
        // The inverse of sessionIdFromJid: "abc" becomes "abc@" followed by the workgroup domain.
        return sessionId+"@"+JXConfigManager.workgroupDomain;
    }


    /**
     * 增加Mcs状态监听，会话连接变化时触发事件
     * @param listener
     * 			{@link JXMcsStatusListener}
     */
    public final void addMcsStatusListener(JXMcsStatusListener listener){
        // Null is ignored, and a listener already in the list (by equals) is not added twice, so
        // each registered listener is notified once per event.
        if(listener == null){
            return;
        }

        if(!mcsStatusListeners.contains(listener)){
            mcsStatusListeners.add(listener);
        }
    }

    /**
     * 移除Mcs状态监听
     * @param listener
     * 			{@link JXMcsStatusListener}
     */
    public final void removeMcsStatusListener(JXMcsStatusListener listener){
        if(listener == null){
            return;
        }

        // Removing a listener that is not registered has no effect.
        mcsStatusListeners.remove(listener);
    }


    /**
     * 添加留言排队等事件的监听
     * @param listener
     * 			{@link JXUserSelfQueueListener}
     */
    public final void addUserSelfQueueListener(JXUserSelfQueueListener listener){
        if(listener == null){
            return;
        }

        // Same rules as the status listeners: null is ignored and duplicates are skipped.
        if(!userSelfQueueListeners.contains(listener)){
            userSelfQueueListeners.add(listener);
        }
    }

    /**
     * 移除留言排队等事件的监听
     * @param listener
     * 			{@link JXUserSelfQueueListener}
     */
    public final void removeUserSelfQueueListener(JXUserSelfQueueListener listener){
        if(listener == null){
            return;
        }

        userSelfQueueListeners.remove(listener);
    }


    /**
     * Starts true, so the first checkSession after the manager is created, or after
     * onConnectionClosed, only clears the flag. Later authentications run the full rejoin.
     */
    private boolean ignoreNextAuth = true;

    /**
     * 会话恢复，重新加入会话
     *
     * @param connection
     *        XMPPConnection
     */
    final void checkSession(final XMPPConnection connection) {

        // The first authentication is skipped and the flag is reset, so only reconnections after
        // it try to rejoin a room.
        if(ignoreNextAuth){
            ignoreNextAuth = false;
            return;
        }

        JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","checkSession","connection auth success.");

        // In robot service there is no chat room to rejoin.
        if(!TextUtils.isEmpty(MessageChatManager.getInstance().getRobotUsername())){
            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","checkSession","now with robot ,ignore check session.");
            return;
        }

        String sessionId;
        MultiUserChat multiUserChat;
        JXConversation conversation;

        if(sessions == null){
            return;
        }

        final MessageChatManager chatManager = MessageChatManager.getInstance();
        conversation = chatManager.getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
        sessionId = conversation.getSessionId();

        // A user who was still queued is not put back in the queue. The status is set to Deactived
        // in memory only and no callback is sent.
        if(conversation.getSessionStatus() == JXConversation.SessionStatus.Waiting){
            conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
            return;
        }

        if(conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived || conversation.getSessionStatus() == JXConversation.SessionStatus.ROBOT_Service){
            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","checkSession","check session status, sessionId:" + sessionId + ", last session is deactived or robot.");
            return;
        }

        if(TextUtils.isEmpty(sessionId)){
            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","checkSession","sessionId is empty, ignore join, conversation:" + conversation);
            return;
        }

        JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","checkSession","join session : " + sessionId);

        RoomSession roomSession;
        String roomJid = roomJid(sessionId);
        // Listeners are attached before the join so that presences arriving during the join reach
        // them. They are removed again if the join fails.
        multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
        multiUserChat.addUserStatusListener(userStatusListener);
        multiUserChat.addParticipantStatusListener(participantStatusListener);
        multiUserChat.addParticipantListener(participantListener);
        try {
            try {

                // The status is set to Agent_Offline before joining. The participant joined
                // callback moves it to Actived once an agent's presence arrives.
                synchronized (sessionLock){
                    conversation.setSessionStatus(JXConversation.SessionStatus.Agent_Offline);

                    multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
                    conversation.setSessionId(sessionId);

                    roomSession = new RoomSession(roomJid, conversation.getSkillsId());
                    if(!sessions.contains(roomSession)){
                        sessions.add(roomSession);
                    }
                }

            } catch (SmackException.NoResponseException e) {

                synchronized (sessionLock){
                    multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
                    roomSession = new RoomSession(roomJid, conversation.getSkillsId());
                    if(!sessions.contains(roomSession)){
                        sessions.add(roomSession);
                    }

                }

            }
        } catch (Exception e) {
            // A failed rejoin saves the conversation as Deactived, detaches all three listeners,
            // and reports status 6 with end code 1820 to every listener.
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","checkSession","join session failed!",e);

            //remove listener
            conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
            JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
            multiUserChat.removeParticipantListener(participantListener);
            multiUserChat.removeUserStatusListener(userStatusListener);
            multiUserChat.removeParticipantStatusListener(participantStatusListener);
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","checkSession","join failed, session:" + sessionId,e);

            for(JXUserSelfQueueListener listener : userSelfQueueListeners){

                listener.onUserSelfStatus(conversation.getSkillsId(), 6, conversation.getSubject());

                listener.onEnded(conversation.getSkillsId(),1820);
            }
        }

    }


    /**
     * 根据会话id获取MultiUserChat
     */
    final MultiUserChat getChatBySession(String sessionId) {
        // Returns the manager's chat object for the session's room JID. It needs initialize to
        // have run, because the chat manager is null before that.
        String roomJid = roomJid(sessionId);
        MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);

        return multiUserChat;
    }


    /**
     * A null connection and a connection that is not both connected and authenticated throw the
     * same 1009 error.
     */
    private void checkConnected() throws JXException{
        if(connection == null){
            throw new JXException(1009, " connection is null .");
        }

        boolean isConnected = connection.isConnected() && connection.isAuthenticated();
        if(!isConnected){
            throw new JXException(1009, " connection is null .");
        }
    }

    /**
     * One joined room. Equality looks at roomJid only, so a probe such as new RoomSession(jid,
     * null) finds and removes the stored entry whatever its skillsId or nickname. nickname is
     * filled in once an agent joins.
     */
    final class RoomSession{
        String roomJid;
        String skillsId;
        String nickname;

        public RoomSession(String roomJid,String skillsId){
            this.roomJid = roomJid;
            this.skillsId = skillsId;
        }

        @Override
        public final boolean equals(Object o) {
            if(o instanceof RoomSession){
                RoomSession rs = (RoomSession)o;

                // If either roomJid is null the result is false, even when the object is compared
                // with itself.
                if(rs.roomJid == null || roomJid == null){
                    return false;
                }

                if(rs.roomJid.equals(roomJid)){
                    return true;
                }

            }
            return super.equals(o);
        }
    }

    /**
     * Returns the first entry whose roomJid matches, or null when none does. Used to read or store
     * the agent nickname.
     */
    public final RoomSession findSession(String roomJid){
        if(sessions == null){
            return null;
        }

        for(int i = 0; i < sessions.size(); i++){
            if(sessions.get(i).roomJid.equals(roomJid)){
                return sessions.get(i);
            }
        }

        return null;
    }

    /**
     * 保存一条客服会话中收到的文本消息
     * @param from
     * 			发送方
     * @param content
     * 			消息内容
     */
    public static void saveReceivedMessage(String from, String content){
        // Builds a text message as if received: delivered, not yet displayed, not burn-after-read,
        // stamped with the current time and addressed to the current user, then stores it through
        // JXMessageUtil.
        JXMessage.Type type = JXMessage.Type.TEXT;
        JXMessage.ChatType chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, IDGenerator.createMessageId());
        message.setChatType(chatType);
        message.setStatus(JXMessage.Status.DELIVERED);
        message.setDisplayed(JXMessage.NOT_DISPLAYED);
        message.setBarCycle(JXMessage.NO_BURN_AFTER_READ);
        message.setDate(System.currentTimeMillis());
        String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
        message.setDirect(JXMessage.Direction.RECEIVE);
        message.setFrom(from);
        message.setTo(currentUsername);
        message.setContent(content);
        JXMessageUtil.saveMessage(message);
    }

    /**
     * 向当前客服会话发送输入状态消息
     * @param state
     * 			composing、recording或gone
     * @param content
     * 			消息内容
     */
    public static void sendChatStateMessage(String state, String content){
        // Does nothing unless the developer config is loaded and enables chat state.
        DeveloperConfig developerConfig = JXConfigManager.getInstance().getDeveloperConfig();
        // Without a loaded developer config, or with chat state disabled, nothing is sent.
        if(developerConfig == null || !developerConfig.isChatStateEnabled()){
            return;
        }

        // Only composing, recording and gone are accepted. Any other value is logged and dropped.
        if(!state.equals("composing") && !state.equals("recording") && !state.equals("gone")){
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","sendChatStateMessage","is not correct state , state = " + state);
            return;
        }

        String messageId = IDGenerator.createMessageId();
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.CHATSTATE, messageId);
        message.setContent(content);

        JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
        if(conversation == null){
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","sendChatStateMessage","conversation is null");
            return;
        }

        String sessionId = conversation.getSessionId();
        if(TextUtils.isEmpty(sessionId)){
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","sendChatStateMessage","no session");
            return;
        }
        // The state goes to the room of the current session, found from its sessionId.
        MultiUserChat chat = getInstance().getChatBySession(sessionId);
        McsMessageManager.getInstance().sendChatState(chat, message, state);
    }


    /**
     * Reacts to other occupants of a customer-service room. Another participant joining makes the
     * session active. The last other participant leaving waits for one presence to decide whether
     * the agent went offline. A kick of a participant only clears the evaluated flag.
     */
    private McsParticipantStatusListener participantStatusListener = new McsParticipantStatusListener() {

        @Override
        public void joined(String participant, Presence presence) {
            String nickname = XmppStringUtils.parseResource(participant);
            // The user's own room nickname is the app key, an underscore and the current username;
            // for example "app" and "u1" give "app_u1". The user's own joins and leaves are
            // ignored.
            String myNickname = JXConfigManager.getInstance().getAppKey() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername();

            if (nickname.equals(myNickname)){
                return;
            }

            String roomJid = XmppStringUtils.parseBareJid(participant);
            String sessionId = sessionIdFromJid(roomJid);

            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","joined","has other user incoming session:" + sessionId + ", username:" + nickname);
            JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
            // Any other participant joining marks the conversation Actived with this room's
            // session id and saves it, whether or not its presence status is "member".
            synchronized (sessionLock){
                conversation.setSessionId(sessionId);
                conversation.setSessionStatus(JXConversation.SessionStatus.Actived);
                JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","joined","has customer service join session. conversaton convert to actived,conversation:" + conversation);
            }
            String status = presence.getStatus();
            // Participants whose presence status is "member" change the state but produce no
            // callback. For others the nickname is read from the MUC item and status 4 is sent
            // with it.
            if(!"member".equals(status)){

                String nick = null;
                MUCUser user = MUCUser.from(presence);
                if(user != null){
                    MUCItem userItem = user.getItem();
                    if(userItem != null){
                        nick = userItem.getNick();
                        JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","joined","agent nick="+nick);
                        // The nickname is stored on the conversation and the room entry only when
                        // the room is tracked in sessions. Status 4 is still sent with the
                        // nickname either way.
                        RoomSession roomSession = findSession(roomJid);
                        if(roomSession != null){
                            conversation.setNickname(nick);
                            roomSession.nickname = nick;
                        }
                    }
                }


                for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                        listener.onUserSelfStatus(conversation.getSkillsId(), 4, nick);
                }
            }



        }

        @Override
        public void left(String participant) {
            String roomJid = XmppStringUtils.parseBareJid(participant);
            final String sessionId = sessionIdFromJid(roomJid);
            final MultiUserChat multiUserChat =  multiUserChatManager.getMultiUserChat(roomJid);
            final String nickname = XmppStringUtils.parseResource(participant);

            JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","left","has member left sessionId:" + sessionId + ", username:" + nickname);

            String myNickname = JXConfigManager.getInstance().getAppKey() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername();
            if (nickname.equals(myNickname)){
                return;
            }

            // While more than one occupant remains, the departure is ignored and only the case
            // where the user may be alone goes further.
            int occupantsCount = multiUserChat.getOccupantsCount();
            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "memberStatusListener", "participant leaveOut, username:" + nickname + ", occupantsCount=" + occupantsCount + ", sessionId=" + sessionId);
            if (occupantsCount > 1) {
                return;
            }

            // A one-shot listener: it removes itself on the first participant presence. Only an
            // unavailable presence whose status is not "xOut" marks the conversation Agent_Offline
            // and calls onMcsOffline.
            multiUserChat.addParticipantListener(new PresenceListener() {
                @Override
                public void processPresence(Presence presence) {
                    multiUserChat.removeParticipantListener(this);
                    // The skillsId is looked up in the DAO by session id at the moment the
                    // presence arrives.
                    String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsId(sessionId);

                    if (presence.getType() == Presence.Type.unavailable && !"xOut".equals(presence.getStatus())) {
                        synchronized (sessionLock) {
                            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","left","participant offline, username:" + nickname);

                            final MessageChatManager chatManager = MessageChatManager.getInstance();
                            JXConversation conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                            if(conversation != null){
                                JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","left","conversation change to Agent_Offline.");
                                conversation.setSessionStatus(JXConversation.SessionStatus.Agent_Offline);
                                JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                            }

                            for(JXMcsStatusListener listener : mcsStatusListeners){
                                listener.onMcsOffline(skillsId);
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void nicknameChanged(String participant, String newNickname) {

        }

        @Override
        public void kicked(String participant, String actor, String reason) {
            // A kicked participant only resets the evaluated flag of the conversation; the session
            // status is left as it is.
            String nick = XmppStringUtils.parseResource(participant);
            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","kick","nick=" + nick + ", reason=" + reason + ", actor:" + actor);

            JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
            conversation.setEvaluated(false);
        }

        @Override
        public void banned(String participant, String actor, String reason) {

        }
    };

    /**
     * Handles this user being kicked from a room. The room entry is removed, and the conversation
     * is set to Deactived and saved only when its sessionId is this room's session. No listener
     * callback is sent.
     */
    private McsUserStatusListener userStatusListener = new McsUserStatusListener(){

        @Override
        public void kicked(String roomJid, String actor, String reason) {

            synchronized (sessionLock){
                String sessionId = sessionIdFromJid(roomJid);
                JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","kicked"," kick session:" + sessionId + ", actor:" + actor);
                RoomSession roomSession = new RoomSession(roomJid, null);
                if(sessions != null){
                    sessions.remove(roomSession);
                }

                final MessageChatManager chatManager = MessageChatManager.getInstance();
                JXConversation conversation = chatManager.getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
                if(sessionId.equals(conversation.getSessionId())){
                    conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                    JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                }
            }


        }

        @Override
        public void banned(String roomJid, String actor, String reason) {
            JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","banned"," banned session:" + sessionIdFromJid(roomJid) + ", actor:" + actor);
        }

    };

    /**
     * Watches participant presences for a room-destroy element. On destroy the conversation is
     * deactivated, the room's listeners and entry are dropped, and status 6 is reported with an
     * end code. Presences without a destroy element are ignored.
     */
    private PresenceListener participantListener = new PresenceListener() {

        @Override
        public void processPresence(Presence presence) {

            MUCUser mucUser = MUCUser.from(presence);
            if(mucUser != null){
                Destroy destroy = mucUser.getDestroy();
                if(destroy != null){
                    String roomJid = XmppStringUtils.parseBareJid(presence.getFrom());
                    String sessionId = sessionIdFromJid(roomJid);

                    JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","detroyPres","destroy session :" + sessionId);

                    synchronized (destroyLock) {
                        String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsId(sessionId);
                        final MessageChatManager chatManager = MessageChatManager.getInstance();
                        JXConversation conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);

                        String workgroupJid = workgroupJid(skillsId);

                        // A conversation already Deactived, for example after exitSession, gets no
                        // second end callback. A Waiting conversation that belongs to a different
                        // session is also left alone.
                        if(conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived){
                            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","detroyPres","session is deactived, don't callback :" + sessionId);
                            return;
                        }

                        if(conversation.getSessionStatus() == JXConversation.SessionStatus.Waiting && !sessionId.equals(conversation.getSessionId())){
                            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","detroyPres","session is waiting, don't callback :" + sessionId);
                            return;
                        }


                        if(conversation != null && sessionId.equals(conversation.getSessionId())){
                            JXLog.w(JXLog.Module.mcs,"JXMcsUserManager","detroyPres","conversation change to deactive.");
                            conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                            JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                        }

                        // The nickname is read from the room entry before that entry is removed,
                        // so the end callback can still carry the agent's nickname.
                        multiUserChatManager.getMultiUserChat(roomJid).removeListeners();
                        RoomSession roomSession = new RoomSession(roomJid, skillsId);
                        String nickname = null;
                        RoomSession rs = findSession(roomJid);
                        if(rs != null){
                            nickname = rs.nickname;
                        }
                        sessions.remove(roomSession);
                        workGroupManager.getWorkgroup(workgroupJid).setRequestAccepted();

                        // A destroy reason equal to this fixed string ends with code 1834, and any
                        // other or missing reason ends with 1821. Both paths send status 6 with
                        // the nickname first.
                        if(destroy.getReason() != null && destroy.getReason().equals("xTimeout20160815_v3dot2dot9")){

                            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","detroyPres","time out over session");

                            for(JXUserSelfQueueListener listener : userSelfQueueListeners){

                                listener.onUserSelfStatus(skillsId, 6, nickname);

                                listener.onEnded(skillsId,1834);
                            }

                        }else{

                            for(JXUserSelfQueueListener listener : userSelfQueueListeners){

                                listener.onUserSelfStatus(skillsId, 6, nickname);

                                listener.onEnded(skillsId,1821);
                            }
                        }

                    }

                    return;
                }
            }
        }
    };

    /**
     * Handles the server's invitation into a session room. If the room is already joined, only the
     * conversation details are refreshed and the current status is reported again. Otherwise the
     * user joins the room, the conversation is moved to Actived for a recall or Waiting for
     * anything else, and the room is tracked. A failed join is undone and reported as ended.
     */
    private WorkgroupInvitationListener invitationListener = new WorkgroupInvitationListener() {
        @Override
        public void invitationReceived(WorkgroupInvitation invitation) {

            String roomJid = invitation.getGroupChatName();
            String workgroupJid = invitation.getWorkgroupName();
            String skillsId = skillsIdFromJid(workgroupJid);
            String sessionId = sessionIdFromJid(roomJid);
            MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);

            // Rejoining is skipped. An Actived conversation is reported as status 4 with the
            // stored agent nickname, and any other status as 2.
            if(multiUserChat.isJoined()){
                JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","invitation","session is joined, ignore rejoin, sessionId:" + sessionId);
                JXConversation conversation =  MessageChatManager.getInstance().getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                conversation.setSkillsId(skillsId);
                JXWorkgroup workgroup = findWorkgroup(skillsId);
                if(workgroup != null){
                    conversation.setSubject(workgroup.getDisplayName());
                }

                if(conversation.getSessionStatus() == JXConversation.SessionStatus.Actived) {
                    String nickname = null;
                    RoomSession rs = findSession(roomJid);
                    if (rs != null){
                        nickname = rs.nickname;
                        conversation.setNickname(rs.nickname);
                    }

                    for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                        listener.onUserSelfStatus(skillsId, 4, nickname);
                    }
                }else{
                    for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                            listener.onUserSelfStatus(skillsId, 2, null);
                    }
                }
                return;
            }


            // The whole join runs under sessionLock. Listeners are attached first, one retry
            // follows a missing response, and the hidden message is sent once the join succeeds.
            synchronized (sessionLock){
                RoomSession roomSession = new RoomSession(roomJid, skillsId);

                try {
                    multiUserChat.addUserStatusListener(userStatusListener);
                    multiUserChat.addParticipantStatusListener(participantStatusListener);
                    multiUserChat.addParticipantListener(participantListener);

                    try {
                        multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
                    } catch (SmackException.NoResponseException e) {
                        //无反馈，重试连接
                        JXLog.w(JXLog.Module.mcs,"JXMcsUserManager","invitation","join session :" + sessionId + " no response, now rejoin.");
                        multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
                    }
                    sendHidden(multiUserChat);

                    JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","invitation","skillsId:" + skillsId + ",sessionID:" + sessionId);


                    try {

                        final MessageChatManager chatManager = MessageChatManager.getInstance();
                        JXConversation conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                        conversation.setSkillsId(skillsId);
                        conversation.setSessionId(sessionId);
                        String subject = null;
                        if(findWorkgroup(skillsId) != null) {
                            subject = findWorkgroup(skillsId).getDisplayName();
                            conversation.setSubject(subject);
                        }

                        // A "recall" invitation clears robot mode and writes Actived through
                        // ConversationDao.updateMcsSession, then reports status 5 with the
                        // subject. Any other type saves the conversation as Waiting and reports
                        // status 2 with the subject.
                        if("recall".equals(invitation.getType())){

                            MessageChatManager.getInstance().setRobotUsername(null);

                            conversation.setSessionStatus(JXConversation.SessionStatus.Actived);
                            conversation.setSessionId(sessionId);
                            int ret = ConversationDao.updateMcsSession(skillsId, sessionId, JXConversation.SessionStatus.Actived);
                            JXLog.i(JXLog.Module.mcs,"JXMcsUserManager","invitation","recall Actived updateMcsSession count:"+ret);

                            for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                                listener.onUserSelfStatus(skillsId, 5, subject);
                            }
                        }else {
                            conversation.setSessionStatus(JXConversation.SessionStatus.Waiting);
                            conversation.setSessionId(sessionId);

                            JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);

                            for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                                listener.onUserSelfStatus(skillsId, 2, subject);
                            }

                        }
                    }catch (Exception ex){
                        JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","invitation","db updateMucStatus exception.",ex);
                    }



                    // The room is tracked even when the conversation update above failed and was
                    // only logged.
                    if(!sessions.contains(roomSession)){
                        sessions.add(roomSession);
                    }
                }catch (Exception e){
                    JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","invitation","join session failed!",e);
                    //remove listener
                    multiUserChat.removeParticipantStatusListener(participantStatusListener);
                    multiUserChat.removeUserStatusListener(userStatusListener);
                    multiUserChat.removeParticipantListener(participantListener);

                    try{
                        final MessageChatManager chatManager = MessageChatManager.getInstance();
                        JXConversation conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                        conversation.setSessionId(sessionId);
                        conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                        JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                    }catch (Exception ex){
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager","invitation","update session state deactive failed, skillsId;" + skillsId + ",sessionID:" + sessionId,e);
                    }



                    try{
                        JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","invitation","exit conversation departQueue...");
                        workGroupManager.getWorkgroup(workgroupJid).departQueue();
                    }catch (Exception ex){
                        JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","invitation","exit conversation departQueue exception.",e);
                    }finally {
                        workGroupManager.getWorkgroup(workgroupJid).setRequestAccepted();
                    }


                    for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                        listener.onUserSelfStatus(skillsId, 6, null);
                        listener.onEnded(skillsId,1820);
                    }
                }

            }


        }
    };

    /**
     * Forwards queue updates to the user-level listeners with workgroup JIDs turned into
     * skillsIds. Wait-time and joined-queue events are ignored.
     */
    private WorkGroupQueueListener queueListener = new WorkGroupQueueListener() {

        @Override
        public void queueWaitTimeUpdated(String workgroupJid, int waitTime) {

        }

        @Override
        public void queuePositionUpdated(String workgroupJid, int position) {
            // The queue position is passed on with the workgroup prefix stripped from the jid.
            String skillsId = skillsIdFromJid(workgroupJid);

            for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                listener.onUserSelfQueueUpdate(skillsId, position);
            }
        }

        @Override
        public void joinedQueue(String workgroupJid) {

        }

        // The first departure seen for a workgroup whose depart-from-server flag is false only
        // sets the flag and returns, with no callback. Later departures close the session with
        // isEnd true and then report status 6 and end code 1823. If closing throws, the
        // conversation is forced to Deactived, and the callbacks are still sent.
        @Override
        public void departedQueue(String workgroupJid) {
            String skillsId = skillsIdFromJid(workgroupJid);
            JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","queueListener","departedQueue, skillsId:" + skillsId);

            try {
                Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);

                if(!workgroup.isDepartFromServer()){
                    workgroup.setDepartFromServer(true);
                    JXLog.d(JXLog.Module.mcs,"JXMcsUserManager","queueListener","set is depart from server");
                    return;
                }

                exitSession(skillsId, true, true);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","queueListener", "departedQueue, skillsId:" + skillsId,e);
                synchronized (sessionLock){
                    final MessageChatManager chatManager = MessageChatManager.getInstance();
                    JXConversation conversation = chatManager.getConversation(skillsId, JXMessage.ChatType.CUSTOMER_SERVICE);
                    conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                    JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
                }
            }

            for(JXUserSelfQueueListener listener : userSelfQueueListeners){

                //结束会话状态
                listener.onUserSelfStatus(skillsId, 6, null);

                listener.onEnded(skillsId,1823);
            }
        }

    };

    /**
     * 从工作组jid中取出工作组ID（去掉"@"之后的部分及第一个"_"之前的前缀）
     */
    static String skillsIdFromJid(String jid){
        String skillsId = jid.substring(0, jid.indexOf("@"));
        int index = skillsId.indexOf("_");
        if(index < 0){
            return skillsId;
        }
        return skillsId.substring(index + 1, skillsId.length());
    }

    /**
     * A linear search of the fetched cache by workgroup id. It returns null when the list was
     * never fetched or has no match.
     */
    private JXWorkgroup findWorkgroup(String skillsId){
        if(workgroups != null){
            for (int i = 0; i < workgroups.size(); i++) {
                if(workgroups.get(i).getMcsId().equals(skillsId)){
                    return workgroups.get(i);
                }
            }
        }

        return null;
    }


    /**
     * Sends an empty message that carries only the hidden extension into the joined room. A send
     * failure is only logged, so the join still counts as successful.
     */
    private void sendHidden(MultiUserChat multiUserChat){
        if(connection != null){
            Message message = null;
            try {
                message = new Message();
                message.addExtension(new HiddenExtension());
                multiUserChat.sendMessage(message);

            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","sendHidden","send hidden message error, session:" + sessionIdFromJid(multiUserChat.getRoom()),e);
            }
        }else{
            JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","sendHidden","connection is null, session:" + sessionIdFromJid(multiUserChat.getRoom()));
        }

    }


    /**
     * Reacts to robot presences, as filtered in initialize. An action of "joinQueue" sends onEnded
     * with code 1832 to every listener. The skillsId field keeps the last value read, so a call
     * that finds no conversation reuses the previous skillsId.
     */
    public StanzaListener robotPresenceListener = new StanzaListener() {

        String skillsId;

        @Override
        public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
            if( stanza instanceof Presence){
                Presence presence = (Presence)stanza;

                RobotExtension ext = presence.getExtension("robot", "jx:mcs:robot");

                JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);
                if(conversation != null){
                    skillsId = conversation.getSkillsId();
                }

                if(ext != null && ext.getAction().equals("joinQueue")){
                    JXLog.e(JXLog.Module.mcs,"JXMcsUserManager","presence listener","get transfer presence");

                    for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                        listener.onEnded(skillsId,1832);
                    }
                }
            }

        }
    };


    /**
     * Handles chat messages that JXMessageUtil recognises as the end of a robot chat. Messages
     * with an empty body, or that are not recognised, are skipped. A recognised message is stored,
     * a new-message event is sent only when handleIncoming returns true, the conversation is set
     * to Deactived in memory, and onEnded is sent with a null skillsId and code 1834.
     */
    final class RobotChatEndListener implements StanzaListener{

        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            if(!(packet instanceof Message)){
                JXLog.w(JXLog.Module.message,"JXMcsUserManager","EndMessageListenner","packet is not message");
                return;
            }
            Message xmppMsg = (Message) packet;
            if(TextUtils.isEmpty(xmppMsg.getBody())){
                JXLog.i(JXLog.Module.message,"JXMcsUserManager","EndMessageListenner","message body is empty ,skip listen");
                return;
            }
            JXMessage jxMessage= JXMessageUtil.getRobotChatEndMessage(xmppMsg);
            if(jxMessage == null){
                return;
            }
            //save message
            if(MessageChatManager.getInstance().handleIncoming(jxMessage, xmppMsg)){
                JXEventNotifierManager.getInstance().sendNewMessageEvent(jxMessage);
            }

            JXConversation conversation = MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);

            // The status change is not saved here, so the stored conversation keeps its previous
            // status until something else saves it.
            if(conversation != null){
                conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
            }

            for(JXUserSelfQueueListener listener : userSelfQueueListeners){
                listener.onEnded(null,1834);
            }

        }
    }
}
