/*
 * Coordinates the sending, receiving, downloading and receipt handling of chat messages over a
 * Smack XMPP connection, and holds the one process-wide instance that the stanza listeners,
 * senders and callbacks share. Outgoing messages are validated, given thumbnails, stored through
 * the conversation manager and then routed by chat type to MessageSender. Server acknowledgements
 * and errors come back through the nested MessageCallback, which updates the cached JXMessage and
 * persists the new status. setConnection must run before sending, receipts or disconnecting,
 * because chatManager and connection stay null until then. Downloads run on a private thread pool
 * and are tracked by message id so they can be cancelled.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.DeveloperConfig;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.config.ReceiptConfig;
import com.quavenia.im.chat.common.config.ServerConfig;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.factory.ConfigChecker;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.file.RemoteFileNames;
import com.quavenia.im.chat.common.http.DownloadResponse;
import com.quavenia.im.chat.common.http.HttpService;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.ChatroomExtensionProvider;
import com.quavenia.im.chat.common.message.ChatStanzaListener;
import com.quavenia.im.chat.common.message.ConferenceActionExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceExtensionProvider;
import com.quavenia.im.chat.common.message.ConferencePtcptExtensionProvider;
import com.quavenia.im.chat.common.message.ConferenceTerminationExtensionProvider;
import com.quavenia.im.chat.common.message.DeliveryNotificationExtensionProvider;
import com.quavenia.im.chat.common.message.DelayTimestampExtension;
import com.quavenia.im.chat.common.message.DestroyExtensionProvider;
import com.quavenia.im.chat.common.message.ErrorStanzaListener;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.GroupChatStanzaListener;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.InviteExtensionProvider;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Status;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.KickExtensionProvider;
import com.quavenia.im.chat.common.message.LeaveExtensionProvider;
import com.quavenia.im.chat.common.message.LeaveMessageExtension;
import com.quavenia.im.chat.common.message.NicknameExtensionProvider;
import com.quavenia.im.chat.common.message.NormalStanzaListener;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.OutCastExtensionProvider;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.TimestampExtensionProvider;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.common.message.WelcomeExtension;
import com.quavenia.im.chat.common.message.WorkGroupNameExtension;
import com.quavenia.im.exception.JXException;
import okhttp3.Call;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.StoragePaths;
import com.quavenia.im.util.ThumbnailUtil;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.cache.ExpiringCache;
import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MessageChatManager {
    
    private final String LOG_TAG = "JXChatManager";
    
    static {
        // Runs once when the class loads, so these parsers are registered globally before any
        // connection delivers stanzas. Providers are keyed by the element name and namespace
        // together, which is why many entries can share the element name "ts" and differ only in
        // namespace.
        ProviderManager.addExtensionProvider("chatroom", "jx:message:chatroom", new ChatroomExtensionProvider());
        
        ProviderManager.addExtensionProvider("delivery-notification", "jx:message:receipt", new DeliveryNotificationExtensionProvider());
        
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:timestamp", new DelayTimestampExtension.DelayTimestampExtensionProvider());
        
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xInvite", new InviteExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xLeave", new LeaveExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xDestory", new DestroyExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xKick", new KickExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xOutCast", new OutCastExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xNickname", new NicknameExtensionProvider());
        
        // The conference parsers are registered only when a call module is present; with getCall()
        // returning null, no provider is added for these elements.
        if (JXEntityFactory.getInstance().getCall() != null) {//audio/video call extension provider
            ProviderManager.addExtensionProvider("participants", "jx:groupchat:conference", new ConferenceExtensionProvider());
            ProviderManager.addExtensionProvider("item", "jx:conference:member", new ConferencePtcptExtensionProvider());
            ProviderManager.addExtensionProvider("termination", "jx:groupchat:conference", new ConferenceTerminationExtensionProvider());
            ProviderManager.addExtensionProvider("action", "jx:groupchat:conference", new ConferenceActionExtensionProvider());
        }
        
        ProviderManager.addExtensionProvider("robot", "jx:mcs:robot", new RobotExtension.RobotExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xWorkGroupName", new WorkGroupNameExtension.WorkGroupNameExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xUnSubscribed", new TimestampExtensionProvider());
        //add welcome extension for mcs custom message
        ProviderManager.addExtensionProvider("sp", "urn:xmpp:wkg:welcome", new WelcomeExtension.WelcomeExtensionProvider());
		ProviderManager.addExtensionProvider("offlineReception", "jx:mcs:offlineReception", new OfflineReceptionExtension.OfflineReceptionExtensionProvider());
		//留言extension
		ProviderManager.addExtensionProvider("text", "jx:agent:leaveMessage", new LeaveMessageExtension.LeaveMessageExtensionProvider());
    }

	/**
	 * MessageChatManager是消息管理器。用于处理消息
	 * 包括:<br>
	 * 1.发送消息(sendMessage)<br>
	 * 2.重发消息(resendMessage)<br>
	 * 3.下载消息(downloadMessage)<br>
	 * 4.发送消息已读(sendDisplayReceipt)<br>
	 * 5.发送消息已送达(sendDeliveryReceipt)<br>
	 * 6.新消息通知(setMessageCallback)<br>
	 * 7.断开连接后，处理当前队列中所有消息状态(markSendingAsFailed)<br>
	 *
	 * 通过{@link MessageChatManager#getInstance()}获取实例的对象
     */
    
    private ConnectionManager connection;
    /**
     * Null until setConnection succeeds; both send paths and createChat dereference it, so they
     * must not run before a connection has been set.
     */
    private ChatManager chatManager;
    private PingManager pingManager;
    /**
     * Created lazily either by setConnection or by startHeartBeat, and kept across later
     * connections; only its init target changes.
     */
    private JXSmartHeartBeat heartBeat;

    /**
     * Fills chatMap whenever the ChatManager creates a chat, including chats created locally by
     * the send paths.
     */
    private ChatListener chatListener = new ChatListener();
    
    /**
     * One instance is shared by the normal and error stanza listeners, so server acknowledgements
     * and error replies both land in the same status-update code.
     */
    private MessageCallback messageStatusCallback = new MessageCallback();

    private final ChatStanzaListener chatStanzaListener = new ChatStanzaListener(this);
    
    private final GroupChatStanzaListener groupChatStanzaListener = new GroupChatStanzaListener(this);
    
    /**
     * Normal-type stanzas, which includes the receipt stanzas sent by sendReceivedReceipt, are
     * handed straight to the shared message callback.
     */
    private final NormalStanzaListener normalStanzaListener = new NormalStanzaListener(messageStatusCallback);
    
    private final ErrorStanzaListener errorStanzaListener = new ErrorStanzaListener(this,messageStatusCallback);

    /**
     * Maps a message id to its in-flight HTTP call; an entry means a download is running, which
     * DownloadTask uses to refuse a second start and cancelDownload uses to find the call. It is a
     * synchronized Hashtable because pool threads and download callback threads both change it.
     */
    private Hashtable<String, Call> downloadCalls = new Hashtable<String, Call>();
    
    /**
     * Other components can block on this gate; an Android ConditionVariable created with the
     * default constructor starts closed and is only opened by onNetworkConnected.
     */
    private ConditionVariable networkGate = new ConditionVariable();
    
    private boolean networkConnected = true;
    
    /**
     * Cached pool, so each downloadMessage call gets an idle or new thread and several downloads
     * can run at once.
     */
    private ExecutorService executor;
    
    /**
     * Chats keyed by participant JID, reused by the single-chat and robot send paths. It is a
     * plain HashMap written from the Smack listener callback and read from send calls.
     */
    private Map<String, Chat> chatMap;
    
    private JXMessageCallback messageCallback;
    
    /**
     * Holds the live JXMessage objects by message id; every receipt, error and download callback
     * looks messages up here, so a message missing from it gets no status updates.
     */
    private ExpiringCache<String, JXMessage> messageCache;

    /**
     * Per session id, the list of TimeoutRecord entries appended each time an agent reply is
     * measured by calculateResponseTimeout.
     */
    private Hashtable<String, List<TimeoutRecord>> timeoutRecords = new Hashtable<String, List<TimeoutRecord>>();
    
    /**
     * Per session id, the request and first-reply times used for agent response timing; the class
     * itself only reads entries and writes replyTime.
     */
    private Hashtable<String, ResponseTimer> responseTimers = new Hashtable<String, ResponseTimer>();
    
    /**
     * Copy-on-write so the notify methods can iterate while other threads add or remove listeners
     * without a ConcurrentModificationException.
     */
    private List<JXConnectionListener> connectionListeners = new CopyOnWriteArrayList<JXConnectionListener>();
    
    /**
     * When non-empty, customer-service messages in non-agent mode are redirected to this user as a
     * robot chat instead of the customer-service path.
     */
    private String robotUsername;
    
    private AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * 构造函数
     */
    private MessageChatManager() {
        // Builds the cache and the pool once; the singleton keeps them for the life of the
        // process, and clearCaches empties the cache without replacing it.
        messageCache = CacheFactory.createCache("Message");
        messageCache.setExpiry(-1L);
        chatMap = new HashMap<String, Chat>();
        executor = Executors.newCachedThreadPool();
    }

    private static MessageChatManager instance = null;

    /**
     * 获取实例的对象 ( 单例模式 )
     */
    public synchronized static MessageChatManager getInstance() {
        // Lazy creation under the class lock, so concurrent first calls still get a single
        // instance.
        if (instance == null) {
            instance = new MessageChatManager();
        }
        return instance;
    }

    /**
     * Binds this manager to a new connection. A null manager or a manager without an XMPP
     * connection is logged and ignored, leaving the previous binding in place. Order matters:
     * chats from the old ChatManager are dropped first, then the chat listener, ping manager,
     * stanza listeners, call module and heartbeat are attached to the new connection.
     */
    final void setConnection(ConnectionManager connection) {
        if (connection == null || connection.getConnection() == null) {
            JXLog.e(JXLog.Module.message, LOG_TAG, "init", "connection or manager is null");
            return;
        }
        // Chat objects belong to the ChatManager of the previous connection, so they are discarded
        // before the new ChatManager starts filling the map.
        this.chatMap.clear();
        this.connection = connection;
        this.chatManager = ChatManager.getInstanceFor(connection.getConnection());
        this.chatManager.addChatListener(chatListener);
        
        this.pingManager = PingManager.getInstanceFor(connection.getConnection());
        
        XMPPConnection xmppConnection = connection.getConnection();
		// The four stanza listeners are added only while the connection is not yet both connected
		// and authenticated; for an already authenticated connection none of them is added here.
		if (!xmppConnection.isConnected() || !xmppConnection.isAuthenticated()) {
			xmppConnection.addSyncStanzaListener(chatStanzaListener, MessageTypeFilter.CHAT);
			xmppConnection.addSyncStanzaListener(groupChatStanzaListener, MessageTypeFilter.GROUPCHAT);
			xmppConnection.addSyncStanzaListener(normalStanzaListener, MessageTypeFilter.NORMAL);
			xmppConnection.addSyncStanzaListener(errorStanzaListener, MessageTypeFilter.ERROR);
		}
        
    	// A failure while starting the call module is logged and swallowed, so the heartbeat below
    	// is still initialised.
    	try {
    		JXCall jxCall = JXEntityFactory.getInstance().getCall();
    		if (jxCall != null) {
    			JXLog.d(JXLog.Module.message, LOG_TAG, "init", "init audio/video call manager");
        		jxCall.init(connection.getConnection());
        	}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, LOG_TAG, "init", e.getMessage(), e);
		}
    	// The heartbeat is created once and re-initialised with each new connection.
    	if(heartBeat == null){
			heartBeat = JXSmartHeartBeat.create();
		}
		heartBeat.onInit(getXmppConnection());
    }
    
    /**
     * Returns null when no connection has been set yet, which the heartbeat receives as its init
     * target in that case.
     */
    private XMPPTCPConnection getXmppConnection() {
		XMPPTCPConnection xmppConnection = null;
		if(connection != null){
			xmppConnection = connection.getConnection();
		}
		return xmppConnection;
	}
    
    /**
     * A null callback is ignored, so an earlier callback stays registered; there is no way to
     * clear it through this method.
     */
    final void setMessageCallback(JXMessageCallback jxMessageCallback) {
    	if(jxMessageCallback == null) return;
    	
		this.messageCallback = jxMessageCallback;
	}
    
    /**
     * Dispatches through JXAsyncService rather than calling the callback on the current thread;
     * with no callback registered the error is dropped.
     */
    final void notifyMessageError(JXMessage jxMessage, int errorCode, String desc) {
		if(this.messageCallback == null) return;
		
		JXAsyncService.getInstance().dispatchMessageError(this.messageCallback, jxMessage, errorCode, desc);
	}
    
    final void notifyMessageSuccess(JXMessage jxMessage) {
		if(this.messageCallback == null) return;
		
		JXAsyncService.getInstance().dispatchMessageSuccess(this.messageCallback, jxMessage);
	}
    
    /**
     * The percentage is stored on the message even without a callback. For example progress 512 of
     * total 2048 gives 512 * 100 / 2048 = 25. The division is on longs, so total must be positive;
     * a zero total throws ArithmeticException.
     */
    final void notifyMessageProgress(JXMessage jxMessage, long total, long progress) {
    	jxMessage.setProgress((int) (progress * 100 / total));
		if(this.messageCallback == null) return;
		
		JXAsyncService.getInstance().dispatchMessageProgress(this.messageCallback, jxMessage, total, progress);
	}
    
    final JXMessage getMessageById(String id) {
    	return messageCache.get(id);
    }
    
    final boolean containsMessage(String id) {
    	return messageCache.containsKey(id);
    }
    
    /**
     * Entries are keyed by message id, so caching a second message with the same id replaces the
     * first.
     */
    final void cacheMessage(JXMessage message) {
		if(message == null) return;
		messageCache.put(message.getMessageId(), message);
	}
    
    final void removeMessage(String id) {
    	if(messageCache.containsKey(id)) {
    		messageCache.remove(id);
    	}
    }
    
    final void clearMessages() {
    	messageCache.clear();
    }
    
    /**
     * Marks every outgoing message still in SENDING state as FAILED, for use after the connection
     * drops. Only the in-memory status changes; nothing is written through the message DAO here.
     */
    final void markSendingAsFailed() {
    	if(messageCache == null) return;
    	Set<String> keys = messageCache.keySet();
    	for (String id : keys) {
    		JXMessage jxMessage = messageCache.get(id);
    		// Incoming messages and other statuses are left alone; notification and voice or video
    		// call messages keep SENDING even when outgoing.
    		if(JXMessage.Status.SENDING == jxMessage.getStatus() && jxMessage.isSend()) {
	    		Type type = jxMessage.getType();
	    		switch (type) {
	    		case NOTIFICATION:
	    		case VOICE_CALL:
	    		case VIDEO_CALL:
	    			break;
	    		default:
	    			jxMessage.setStatus(JXMessage.Status.FAILED);
	    			break;
	    		}
    		}
    	}
    }

    /**
     * 获取会话。 
     * @param target 会话目标
     * @param cType 会话类型，详细见{@link ChatType}
     */
    public static JXConversation getConversation(String target, JXMessage.ChatType cType) {
        JXConversation conversation = null;
        if (cType == null) {
            JXLog.e(JXLog.Module.message, "JXChatManager", "getcv", "chat type is null");
            return null;
        }

        switch (cType) {
            case SINGLE_CHAT:
                conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateTemporaryConversation(target);
                break;
            case GROUP_CHAT:
            	conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(target, JXMessage.ChatType.GROUP_CHAT);
                break;
            case CHATROOM:
            	conversation = JXEntityFactory.getInstance().getConversationManager().getOrCreateConversation(target, JXMessage.ChatType.CHATROOM);
                break;
            // Customer-service conversations are only looked up by target, never created, so this
            // case can return null.
            case CUSTOMER_SERVICE:
                conversation = getCustomerServiceConversation(target);
                break;
            default:
            	JXLog.e(JXLog.Module.message, "JXChatManager", "getcv", "chat type not defind " + cType.name());
                break;
        }
        return conversation;
    }

	private static JXConversation getCustomerServiceConversation(String skillsId) {
		return JXEntityFactory.getInstance().getConversationManager().findConversation(skillsId);
	}
    
    /**
     * Stores an outgoing message through the conversation manager with no source packet; a false
     * result means no conversation accepted it, which sendMessage reports as 1314.
     */
    public static boolean saveMessage(JXMessage message) {
    	return JXEntityFactory.getInstance().getConversationManager().handleIncoming(message, null);
    }
    
    public static boolean handleIncoming(JXMessage message, Message packet) {
    	return JXEntityFactory.getInstance().getConversationManager().handleIncoming(message, packet);
    }
    
    /**
     * 发送消息
     * @param jxMessage 待发送的消息存储对象
     */
    public final void sendMessage(JXMessage jxMessage) {
    	try {
    		if(jxMessage == null) {
    			JXLog.e(JXLog.Module.message, LOG_TAG, "send", "message is null");
                return;
    		}
    		
    		if(Type.TEXT == jxMessage.getType()) {
				JXLog.d(JXLog.Module.message, LOG_TAG, "send", "send text message" + jxMessage);
			}
    		
    		String to = jxMessage.getTo();
    		if (to == null) {
    			JXLog.e(JXLog.Module.message, LOG_TAG, "send", "message to is null");
                return;
            }
    		
    		ChatType chatType = jxMessage.getChatType();
    		
    		// Any non-zero result from checkMessage stops the send before anything is stored, and
    		// that code is passed to the callback unchanged.
    		int errorCode = JXMessageUtil.checkMessage(jxMessage);
    		if(errorCode != 0) {
    			JXLog.e(JXLog.Module.message, LOG_TAG, "send", "check message error " + errorCode);
    			notifyMessageError(jxMessage, errorCode, "message error");
                return;
    		}
    		
    		// emojiGif stays false and richtextLocal stays true for every type not set in the
    		// switch, so only images that are not GIFs, all videos and rich text with a local file
    		// need a thumbnail below.
    		boolean emojiGif = false, richtextLocal = true;
    		String thumbnail = null;
    		switch (jxMessage.getType()) {
				case IMAGE:
					ImageMessage imageMessage = (ImageMessage) jxMessage;
					emojiGif = imageMessage.isGif();
					if(!emojiGif) {
						String localPath = imageMessage.getLocalUrl();
						ThumbnailUtil.ThumbnailType type = ThumbnailUtil.ThumbnailType.Image;
						// Falls back to the type's default thumbnail directory, initialising
						// storage paths first, when StoragePaths has no thumbnail directory yet.
						File dir = resolveDirectory(jxMessage.getType(), StoragePaths.getInstance().getThumbnailDirectory());
						thumbnail = ThumbnailUtil.thumbnailPath(dir, type, localPath);
						imageMessage.setThumbnailUrl(thumbnail);
					}
					break;
				case VIDEO:
					String videoPath = ((VideoMessage)jxMessage).getLocalUrl();
					ThumbnailUtil.ThumbnailType type = ThumbnailUtil.ThumbnailType.Video;
					File dir = resolveDirectory(jxMessage.getType(), StoragePaths.getInstance().getVideoThumbnailDirectory());
					thumbnail = ThumbnailUtil.thumbnailPath(dir, type, videoPath);
					((VideoMessage)jxMessage).setThumbnailUrl(thumbnail);
					break;
				case RICHTEXT:
					RichTextMessage richTextMessage = (RichTextMessage)jxMessage;
					richtextLocal = richTextMessage.isLocalFile();
					if(richTextMessage.isLocalFile()) {
						String imagePath = richTextMessage.getLocalImageUrl();
						ThumbnailUtil.ThumbnailType thumbnailType = ThumbnailUtil.ThumbnailType.Image;
						File thumbnailDir = resolveDirectory(jxMessage.getType(), StoragePaths.getInstance().getThumbnailDirectory());
						thumbnail = ThumbnailUtil.thumbnailPath(thumbnailDir, thumbnailType, imagePath);
						richTextMessage.setLocalThumbnailUrl(thumbnail);
					}
					break;
				default:
					break;
			}
    		// A null thumbnail path for a message that needs one ends the send with error 1313
    		// before the message is saved.
    		if((JXMessage.Type.IMAGE == jxMessage.getType() && !emojiGif)
    				|| JXMessage.Type.VIDEO == jxMessage.getType() 
    				|| (JXMessage.Type.RICHTEXT == jxMessage.getType() && richtextLocal)) {
    			if(thumbnail == null) {
    				JXLog.e(JXLog.Module.message, LOG_TAG, "send", "image/video/richtext message generate thumbnail failed");
        			notifyMessageError(jxMessage, 1313, "generate thumbnail failed");
                    return;
    			}
    		}
    		
    		// agent 模式，自动给消息添加 receiver 的昵称
    		if (ConfigChecker.isAgentMode() 
    				&& JXMessage.ChatType.SINGLE_CHAT == jxMessage.getChatType()
    				&& jxMessage.isSend()) {
    			String nickName = JXEntityFactory.getInstance().getSession().getNickname(jxMessage.getTo());
    			if (nickName == null) {
    				nickName = "";
    			}
    			jxMessage.setAttributes(JXMessageAttribute.RECEIVER_NICKNAME.value(), nickName);
    		}
    		
    		// The message is saved before the contact, membership and connection checks, so those
    		// later failures can update the stored row to FAILED and the conversation still shows
    		// it.
    		boolean saved = saveMessage(jxMessage);
    		if (!saved) {    			
    			notifyMessageError(jxMessage, 1314, "conversation not found");
    			return;
    		}
    		
    		// Outside agent mode a single-chat target must be a contact unless the server config
    		// skips the check.
    		if(!ConfigChecker.isAgentMode() && JXMessage.ChatType.SINGLE_CHAT == chatType
    				&& needContactCheck() && !ContactManager.getInstance().isContact(to)) {
            	jxMessage.setStatus(JXMessage.Status.FAILED);
            	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
            	notifyMessageError(jxMessage, 1319, to + " is not your contact");
                return;
            }
    		
    		if (!ConfigChecker.isAgentMode() && JXMessage.ChatType.GROUP_CHAT == chatType 
    				&& !GroupChatManager.getInstance().isMember(to)) {
    			jxMessage.setStatus(JXMessage.Status.FAILED);
            	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
            	notifyMessageError(jxMessage, 1320, "you are not in group chat");
                return;
            }
    		
    		// Both connection checks come after saving, so a message sent while offline is kept as
    		// FAILED and can be resent later.
    		if (connection == null) {
    			JXLog.e(JXLog.Module.message, LOG_TAG, "send", "connection not init/build");
            	jxMessage.setStatus(JXMessage.Status.FAILED);
            	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
            	notifyMessageError(jxMessage, 1009, "connection not build");
            	return;
            }
    		if (!connection.isAuthenticated()) {
    			JXLog.e(JXLog.Module.message, LOG_TAG, "send", "conn not auth");
            	jxMessage.setStatus(JXMessage.Status.FAILED);
            	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
            	notifyMessageError(jxMessage, JXErrorCode.NOT_AUTHORIZED, "conn not auth");
            	return;
            }
    		
    		switch (chatType) {
			case SINGLE_CHAT:
				// The chat is looked up by full JID; a missing chat is created, and the
				// ChatListener then stores it in chatMap for later sends.
				String fullJid = JIDUtil.getJidFromUsername(to);
				Chat chat = chatMap.get(fullJid);
				if(chat == null) {
					chat = chatManager.createChat(fullJid);
				}
				MessageSender.getInstance().sendChat(chat, jxMessage);
				break;
			case GROUP_CHAT:
			case CHATROOM:
				MessageSender.getInstance().sendGroupChat(jxMessage);
				break;
			// In non-agent mode with a robot username set, the message is tagged as a robot
			// message and sent as a chat to the robot, and the break skips sendCustomerService.
			// Without a robot, and always in agent mode, control reaches sendCustomerService
			// below.
			case CUSTOMER_SERVICE:
				if (!ConfigChecker.isAgentMode()) {	
	    			if (!TextUtils.isEmpty(robotUsername)) {
	    				jxMessage.setAttributes(JXMessageAttribute.ROBOT.value(), true);
	    				to = robotUsername;
	    				JXLog.e(JXLog.Module.message, LOG_TAG, "send", "message send to robot " + to);
	    				// The robot chat is looked up with the raw robot username as the key,
	    				// unlike the single-chat path, which converts to a full JID first.
	    				Chat robotChat = chatMap.get(to);
						if(robotChat == null) {
							robotChat = chatManager.createChat(to);
						}
						MessageSender.getInstance().sendChat(robotChat, jxMessage);
	    				break;
	    			}
				} else {
					// Agent mode first records the response-time measurement for this reply, then
					// stamps the session's first reply time.
					calculateResponseTimeout(jxMessage);
					try {
						JXConversation cConversation = getCustomerServiceConversation(jxMessage.getTo());
						String sessionId = cConversation.getSessionId();
						ResponseTimer responseTimer = responseTimers.get(sessionId);
						// A replyTime of 0 means the agent has not replied in this session yet, so
						// only the first agent message sets it. A missing conversation or timer is
						// caught and logged without stopping the send.
						if(responseTimer != null &&  responseTimer.replyTime == 0) {
							responseTimer.replyTime = System.currentTimeMillis();
						}
					} catch (Exception e) {
						JXLog.e(JXLog.Module.config, LOG_TAG, "agentReply", e.getMessage(), e);
					}
				}
				MessageSender.getInstance().sendCustomerService(jxMessage);
				break;
			default:
    			JXLog.e(JXLog.Module.message, LOG_TAG, "send", "send message chat type(" + chatType.name() + ") not implement");
				break;
			}
    	} catch(Exception e) {
    		JXLog.e(JXLog.Module.message, LOG_TAG, "send", "message=" + jxMessage);
    		JXLog.e(JXLog.Module.message, LOG_TAG, "send", e.getMessage(), e);
    	}
    }
    
    /**
     * True unless the server config asks to skip contact checks.
     */
    private static boolean needContactCheck() {
    	if(ServerConfig.getInstance().isSkipContactCheck()) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * 创建会话
     */
    final Chat createChat(String jid) {
    	return chatManager.createChat(jid);
    }

    /**
     * 重发消息
     * @param jxMessage 待重发的消息存储对象
     */
    public final void resendMessage(JXMessage jxMessage) {
    	if(jxMessage == null) {
			JXLog.e(JXLog.Module.message, LOG_TAG, "resend", "message is null, resend failed");
            return;
        }
    	
    	if(!ConfigChecker.isAgentMode() && JXMessage.ChatType.SINGLE_CHAT == jxMessage.getChatType() 
    			&& needContactCheck() && !ContactManager.getInstance().isContact(jxMessage.getTo())) {
        	jxMessage.setStatus(JXMessage.Status.FAILED);
        	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
        	notifyMessageError(jxMessage, 1319, jxMessage.getTo() + " is not your contact");
            return;
        }
    	
    	if (!ConfigChecker.isAgentMode() && JXMessage.ChatType.GROUP_CHAT == jxMessage.getChatType() 
				&& !GroupChatManager.getInstance().isMember(jxMessage.getTo())) {
			jxMessage.setStatus(JXMessage.Status.FAILED);
        	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
        	notifyMessageError(jxMessage, 1320, "you are not in group chat");
            return;
        }
    	jxMessage.setStatus(JXMessage.Status.SENDING);
    	JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
    	
    	String to = jxMessage.getTo();
		ChatType chatType = jxMessage.getChatType();
		switch (chatType) {
		case SINGLE_CHAT:
			String fullJid = JIDUtil.getJidFromUsername(to);
			Chat chat = chatMap.get(fullJid);
			if(chat == null) {
				chat = chatManager.createChat(fullJid);
			}
			MessageSender.getInstance().sendChat(chat, jxMessage);
			break;
		case GROUP_CHAT:
		case CHATROOM:
			MessageSender.getInstance().sendGroupChat(jxMessage);
			break;
		case CUSTOMER_SERVICE:
			MessageSender.getInstance().sendCustomerService(jxMessage);
			break;
		default:
			JXLog.e(JXLog.Module.message, LOG_TAG, "resend", "send message chat type(" + chatType.name() + ") not implement");
			break;
		}
    }
    
    /**
     * 发送消息送达
     * @param jxMessage 消息存储对象
     */
    public final void sendDeliveryReceipt(JXMessage jxMessage) {
    	final String messageId = jxMessage.getMessageId();
    	if(TextUtils.isEmpty(messageId)) return;
    	
    	if (!jxMessage.isDeliveryRequired()) {
    		JXLog.d(JXLog.Module.message, LOG_TAG, "senddlv", "message " + messageId + " delivery not required");
			return;
		}
    	
    	try {
    		String from = JIDUtil.getJidFromUsername(jxMessage.getFrom());
    		MessageEventManager messageEventManager = MessageEventManager.getInstanceFor(connection.getConnection());
			messageEventManager.sendDeliveredNotification(from, messageId);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, LOG_TAG, "senddlv", "message=" + jxMessage);
			JXLog.e(JXLog.Module.message, LOG_TAG, "senddlv", e.getMessage(), e);
		}
    }
    
    /**
     * 发送消息已读
     * @param jxMessage
     */
    public final void sendDisplayReceipt(JXMessage jxMessage) {
    	if (!ReceiptConfig.getInstance().isDisplayReceiptEnabled()) {
    		return;
    	}
    	
    	final String messageId = jxMessage.getMessageId();
    	if(TextUtils.isEmpty(messageId)) return;
    	
    	// 仅单聊类型消息支持已读回执，群聊不支持
    	ChatType chatType = jxMessage.getChatType();
    	if (JXMessage.ChatType.SINGLE_CHAT != chatType) {
    		return;
    	}
    	
    	if (!jxMessage.isDisplayRequired()) {
    		JXLog.d(JXLog.Module.message, LOG_TAG, "senddisp", "message " + messageId + " delivery not required");
			return;
		}
    	
    	try {
    		String from = JIDUtil.getJidFromUsername(jxMessage.getFrom());
    		MessageEventManager messageEventManager = MessageEventManager.getInstanceFor(connection.getConnection());
    		messageEventManager.sendDisplayedNotification(from, messageId);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, LOG_TAG, "senddisp", "message=" + jxMessage);
			JXLog.e(JXLog.Module.message, LOG_TAG, "senddisp", e.getMessage(), e);
		}
    }
    
    /**
     * Joins the room the message targets and then sends it. For group chats and chatrooms a
     * JXException from the join is only logged and the message is not sent. Other exceptions from
     * any branch mark the message FAILED, persist it and report an error code.
     */
    final void joinAndSend(MultiUserChat muc, JXMessage jxMessage) {
    	try {
    		ChatType chatType = jxMessage.getChatType();
    		switch (chatType) {
			case GROUP_CHAT:
				try {
					GroupChatManager.getInstance().joinGroup(jxMessage.getTo());
					MessageSender.getInstance().sendGroupChat(jxMessage);
				} catch (JXException e) {
					JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "joinAndSend", e.getMessage(), e);
				}
				break;
			case CHATROOM:
				try {
					ChatroomManager.getInstance().joinChatroom(jxMessage.getTo());
					MessageSender.getInstance().sendGroupChat(jxMessage);
				} catch (JXException e) {
					JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "joinAndSend", e.getMessage(), e);
				}
				break;
			case CUSTOMER_SERVICE:
				// The occupant nickname is the current XMPP username in agent mode, and that
				// username prefixed with the app key and an underscore otherwise.
				if (ConfigChecker.isAgentMode()) {					
					muc.join(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
				} else {
					muc.join(JXConfigManager.getInstance().getAppKey() + "_" + JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
				}
				MessageSender.getInstance().sendCustomerService(jxMessage);
				break;
			default:
				break;
			}
    	} catch(Exception e) {
    		jxMessage.setStatus(JXMessage.Status.FAILED);
    		JXEntityFactory.getInstance().getMessageDao().update(jxMessage);
    		
    		// An XMPP error with condition not_allowed maps to 1318, any other XMPP error stays
    		// UNKNOWN, and every non-XMPP exception maps to 1003.
    		int errorCode = JXErrorCode.UNKNOWN;
    		if(e instanceof XMPPException.XMPPErrorException) {
    			XMPPError xmppError = ((XMPPException.XMPPErrorException)e).getXMPPError();
    			if(xmppError != null && xmppError.getCondition() == XMPPError.Condition.not_allowed) {
    				errorCode = 1318;
    			}
    		} else {
    			errorCode = 1003;
    		}
    		
            notifyMessageError(jxMessage, errorCode, "join muc failed");
			JXLog.e(JXLog.Module.message, LOG_TAG, "joinsend", "message=" + jxMessage);
			JXLog.e(JXLog.Module.message, LOG_TAG, "joinsend", e.getMessage(), e);
    	}
    }
    
    /**
     * 发送received，收到消息后直接向服务器发送消息回执
     * @param message
     */
    public final void sendReceivedReceipt(Message message) {
    	try {
    		final String messageId = message.getStanzaId();
    		if(TextUtils.isEmpty(messageId)) {
    			JXLog.e(JXLog.Module.message, LOG_TAG, "received", "message id is empty don't send received");
    			return;
    		}
    		
    		Message receiptMessage = DeliveryReceiptManager.receiptMessageFor(message);
    		receiptMessage.setType(Message.Type.normal);
    		connection.getConnection().sendStanza(receiptMessage);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, LOG_TAG, "received", "exception message=" + message);
			JXLog.e(JXLog.Module.message, LOG_TAG, "received", e.getMessage(), e);
		}
    }
    
    /**
     * Initialises StoragePaths for the current app key and XMPP user; the resolve helpers call
     * this only when they were given no directory.
     */
    private static void initFileDirectories() {
    	String appKey = JXConfigManager.getInstance().getAppKey();
    	Context ctx = JXApplication.getInstance().getContext();
    	String username = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
    	StoragePaths.getInstance().init(ctx, appKey, username);
    }
    
    /**
     * Joins a directory and file name with a slash. When dir is null, storage is initialised and a
     * directory is chosen by type, for example VOICE with name "a1" gives the voice directory path
     * plus "/a1". Types without a case use the file directory.
     */
    public static String resolveLocalPath(Type type, File dir, String filename) {
    	if(dir == null) {
    		initFileDirectories();
    		switch (type) {
			case IMAGE:
			case RICHTEXT:
				dir = StoragePaths.getInstance().getImageDirectory();
				break;
			case VIDEO:
				dir = StoragePaths.getInstance().getVideoDirectory();
				break;
			case VOICE:
				dir = StoragePaths.getInstance().getVoiceDirectory();
				break;
			case FILE:
			case VCARD:
				dir = StoragePaths.getInstance().getFileDirectory();
				break;
			default:
				dir = StoragePaths.getInstance().getFileDirectory();
				break;
			}
    	}
    	return dir.getAbsolutePath() + "/" + filename;
	}
    /**
     * Same join as resolveLocalPath, but a null dir falls back to the video thumbnail directory
     * for videos and the general thumbnail directory for every other type.
     */
    private static String resolveThumbnailPath(Type type, File dir, String filename) {
    	if(dir == null) {
    		initFileDirectories();
    		switch (type) {
			case IMAGE:
				dir = StoragePaths.getInstance().getThumbnailDirectory();
				break;
			case VIDEO:
				dir = StoragePaths.getInstance().getVideoThumbnailDirectory();
				break;
			default:
				dir = StoragePaths.getInstance().getThumbnailDirectory();
				break;
			}
    	}
    	return dir.getAbsolutePath() + "/" + filename;
	}
    
    /**
     * Returns dir unchanged when given, otherwise initialises storage and picks the thumbnail
     * directory for the type, video thumbnails for VIDEO and the general one for the rest.
     */
    private static File resolveDirectory(Type type, File dir) {
    	if(dir == null) {
    		initFileDirectories();
    		switch (type) {
			case IMAGE:
				dir = StoragePaths.getInstance().getThumbnailDirectory();
				break;
			case VIDEO:
				dir = StoragePaths.getInstance().getVideoThumbnailDirectory();
				break;
			default:
				dir = StoragePaths.getInstance().getThumbnailDirectory();
				break;
			}
    	}
    	return dir;
    }

	/**
	 * 为一个消息设置其本地缓存的路径，下载多媒体文件用来设置本地文件的路径<br>
	 * 比如对于下载图片消息,传入参数为图片本地的存储路径
	 * @param message 待设置的IM基本消息
	 */
	public static void assignLocalUrls(JXMessage message) {
		File dir = null;
		try {
			switch (message.getType()) {
				case IMAGE:
					boolean gif = ((ImageMessage)message).isGif();
					dir = StoragePaths.getInstance().getImageDirectory();
					// GIF images get only a local path; their thumbnail URL is left as it was.
					if(gif) {
						String remoteUrl = ((ImageMessage)message).getRemoteUrl();
						RemoteFileNames.ensureCreated();
						String filename = RemoteFileNames.nameFor(remoteUrl);
						String localUrl = resolveLocalPath(message.getType(), dir, filename);
						((ImageMessage)message).setLocalUrl(localUrl);
					} else {					
						String remoteUrl = ((ImageMessage)message).getRemoteUrl();
						RemoteFileNames.ensureCreated();
						String filename = RemoteFileNames.nameFor(remoteUrl);
						String localUrl = resolveLocalPath(message.getType(), dir, filename);
						
						String remoteThumbnail = ((ImageMessage)message).getRemoteThumbnailUrl();
						String localThumbnail = null;
						// Only http thumbnails get a derived local path; an empty or non-http
						// thumbnail URL leaves localThumbnail null, which is then stored as the
						// thumbnail URL.
						if(!TextUtils.isEmpty(remoteThumbnail)) {
							if(remoteThumbnail.startsWith("http")){
								RemoteFileNames.ensureCreated();
								String thumbnailName = RemoteFileNames.nameFor(remoteThumbnail);
								File thumbDir = StoragePaths.getInstance().getThumbnailDirectory();
								localThumbnail = resolveThumbnailPath(message.getType(), thumbDir, thumbnailName);
							} else {
								//从本地路径加载的缩略图不需要再使用hash之后的名字
								localThumbnail = null;
							}
						}
						((ImageMessage)message).setThumbnailUrl(localThumbnail);
						((ImageMessage)message).setLocalUrl(localUrl);
					}
					break;
				case VIDEO:
					String remoteUrl = ((VideoMessage)message).getRemoteUrl();
					RemoteFileNames.ensureCreated();
					String filename = RemoteFileNames.nameFor(remoteUrl);
					dir = StoragePaths.getInstance().getVideoDirectory();
					String localUrl = resolveLocalPath(message.getType(), dir, filename);
					
					String remoteThumbnail = ((VideoMessage)message).getRemoteThumbnailUrl();
					String localThumbnail = null;
					if(!TextUtils.isEmpty(remoteThumbnail)) {
						RemoteFileNames.ensureCreated();
						String thumbnailName = RemoteFileNames.nameFor(remoteThumbnail);
						File thumbDir = StoragePaths.getInstance().getVideoThumbnailDirectory();
						localThumbnail = resolveThumbnailPath(message.getType(), thumbDir, thumbnailName);
					}
					((VideoMessage)message).setLocalUrl(localUrl);
					((VideoMessage)message).setThumbnailUrl(localThumbnail);
					break;
				// Unlike images and videos, the rich-text thumbnail name is derived without first
				// checking that the remote thumbnail URL is non-empty.
				case RICHTEXT:
					String remoteImage = ((RichTextMessage)message).getRemoteImageUrl();
					RemoteFileNames.ensureCreated();
					String imageName = RemoteFileNames.nameFor(remoteImage);
					dir = StoragePaths.getInstance().getImageDirectory();
					String localImage = resolveLocalPath(message.getType(), dir, imageName);
					
					String remoteImageThumbnail = ((RichTextMessage)message).getRemoteThumbnailUrl();
					RemoteFileNames.ensureCreated();
					String imageThumbnailName = RemoteFileNames.nameFor(remoteImageThumbnail);
					File imageThumbDir = StoragePaths.getInstance().getThumbnailDirectory();
					String localImageThumbnail = resolveThumbnailPath(message.getType(), imageThumbDir, imageThumbnailName);
					
					((RichTextMessage)message).setLocalImageUrl(localImage);
					((RichTextMessage)message).setLocalThumbnailUrl(localImageThumbnail);
					break;
				case VOICE:
					String remoteVoice = ((VoiceMessage)message).getRemoteUrl();
					RemoteFileNames.ensureCreated();
					String voiceName = RemoteFileNames.nameFor(remoteVoice);
					dir = StoragePaths.getInstance().getVoiceDirectory();
					String localVoice = resolveLocalPath(message.getType(), dir, voiceName);
					((VoiceMessage)message).setLocalUrl(localVoice);
					break;
				case VCARD:
					String remoteVcard = ((VcardMessage)message).getRemoteUrl();
					RemoteFileNames.ensureCreated();
					String vcardName = RemoteFileNames.nameFor(remoteVcard);
					dir = StoragePaths.getInstance().getFileDirectory();
					String localVcard = resolveLocalPath(message.getType(), dir, vcardName);
					((VcardMessage)message).setLocalUrl(localVcard);
					break;
				case FILE:
					String remoteFile = ((FileMessage)message).getRemoteUrl();
					RemoteFileNames.ensureCreated();
					String fileName = RemoteFileNames.nameFor(remoteFile);
					dir = StoragePaths.getInstance().getFileDirectory();
					String localPath = resolveLocalPath(message.getType(), dir, fileName);
					((FileMessage)message).setLocalUrl(localPath);
					break;
				default:
					break;
			}
		} catch(Exception e) {
			JXLog.e(JXLog.Module.message, "JXChatManager", "setLocalUrl", "set local url failed dir=" + dir);
			JXLog.e(JXLog.Module.message, "JXChatManager", "setLocalUrl", e.getMessage(), e);
		}
	}
    
    
    /**
     * 下载多媒体消息
     * @param messageId 消息id
     */
    public final void downloadMessage(String messageId) {
    	JXLog.e(JXLog.Module.mcs, LOG_TAG, "download", "download  messageId=" + messageId);
		DownloadTask downloadTask = new DownloadTask(messageId);
		executor.execute(downloadTask);
	}
    
    /**
     * Downloads the remote file of a cached message to its local path and reports progress,
     * success or failure through the manager's notify methods. Image and video paths are rebuilt
     * from the remote URL, while other types use the local URL set by assignLocalUrls.
     */
    public final class DownloadTask implements Runnable {
		
		String messageId;
		public DownloadTask(String messageId) {
			this.messageId = messageId;
		}
		
		@Override
		public final void run() {
			final JXMessage jMessage = getMessageById(messageId);
			if(jMessage == null) {
				JXLog.e(JXLog.Module.message, LOG_TAG, "download", "download failed message not found messageId=" + messageId);
				return;
			}
			
			// An id already in downloadCalls means a download is running, so a second request for
			// the same message returns without doing anything.
			if(downloadCalls.containsKey(messageId)) {
				JXLog.w(JXLog.Module.message, LOG_TAG, "download", "message is downloading......");
				return;
			}
			
			String remoteUrl = null;
			long filesize = 0;
			String localPath = null;
			Type type = jMessage.getType();
			switch (type) {
			case IMAGE:
				ImageMessage imageMessage = (ImageMessage) jMessage;
				remoteUrl = imageMessage.getRemoteUrl();
				RemoteFileNames.ensureCreated();
				String filename = RemoteFileNames.nameFor(remoteUrl);
				filesize = imageMessage.getFilesize();
				localPath = StoragePaths.getInstance().getImageDirectory().getAbsolutePath() + "/" + filename;
				break;
			case VIDEO:
				VideoMessage videoMessage = (VideoMessage) jMessage;
				remoteUrl = videoMessage.getRemoteUrl();
				RemoteFileNames.ensureCreated();
				filename = RemoteFileNames.nameFor(remoteUrl);
				filesize = videoMessage.getFilesize();
				localPath = StoragePaths.getInstance().getVideoDirectory().getAbsolutePath() + "/" + filename;
				break;
			case RICHTEXT:
				RichTextMessage richTextMessage = (RichTextMessage)jMessage;
				remoteUrl = richTextMessage.getRemoteImageUrl();
				filesize = richTextMessage.getFilesize();
				localPath = richTextMessage.getLocalImageUrl();
				break;
			case VOICE:
				VoiceMessage voiceMessage = (VoiceMessage) jMessage;
				remoteUrl = voiceMessage.getRemoteUrl();
				filesize = voiceMessage.getFilesize();
				localPath = voiceMessage.getLocalUrl();
				break;
			case VCARD:
				VcardMessage vcardMessage = (VcardMessage) jMessage;
				remoteUrl = vcardMessage.getRemoteUrl();
				filesize = vcardMessage.getFilesize();
				localPath = vcardMessage.getLocalUrl();
				break;
			case FILE:
				FileMessage fileMessage = (FileMessage) jMessage;
				remoteUrl = fileMessage.getRemoteUrl();
				filesize = fileMessage.getFilesize();
				localPath = fileMessage.getLocalUrl();
				break;
			// Types without a remote file end the task here without any callback.
			default:
				JXLog.w(JXLog.Module.message, LOG_TAG, "download", "download failed message type not defined");
				return;
			}
			if(TextUtils.isEmpty(remoteUrl)) {
				JXLog.w(JXLog.Module.message, LOG_TAG, "download", "download failed remote url is empty");
				return;
			}
			JXLog.d(JXLog.Module.message, LOG_TAG, "download", "download file size:" + filesize + ",local:" + localPath);
			
			// A local file whose length equals the recorded size counts as already downloaded; for
			// example a filesize of 20480 and a 20480-byte file reports success at once, while a
			// 10000-byte file is downloaded again.
			final File file = new File(localPath);
			if(file.exists()) {
				long fileLength = file.length();
				if(fileLength == filesize) {
					JXLog.i(JXLog.Module.message, LOG_TAG, "download", "download file success, has download alread.");
					notifyMessageSuccess(jMessage);
					return;
				}
			}
			
			// Set before the request so a listener polling the status sees DOWNLOADING before the
			// first progress callback.
			jMessage.setStatus(JXMessage.Status.DOWNLOADING);
			Call call = null;
			try {
				call = HttpService.getInstance().downLoadFile(remoteUrl, jMessage.getMessageId(), localPath, new HttpService.DownLoadListener() {
					
					@Override
					public void onSuccess(String transferId, DownloadResponse response) {
						JXLog.d("download file onSuccess messageId= " + transferId + "," + transferId);
						downloadCalls.remove(transferId);
						// Only DOWNLOADING or FAILED is promoted to DELIVERED and persisted, so
						// other statuses set in the meantime are kept; success is notified either
						// way.
						if(jMessage.getStatus() == JXMessage.Status.DOWNLOADING || jMessage.getStatus() == JXMessage.Status.FAILED) {
							jMessage.setStatus(JXMessage.Status.DELIVERED);
							JXEntityFactory.getInstance().getMessageDao().update(jMessage);
						}
						notifyMessageSuccess(jMessage);
					}
					
					@Override
					public void onError(String transferId, Exception exception, int statusCode) {
						JXLog.d(JXLog.Module.message, LOG_TAG, "download", "download file onFailure messageId=" + transferId + "," + exception.getMessage()  + "," + transferId);
						downloadCalls.remove(transferId);
						// A 404 means the remote file is gone, so the message becomes EXPIRED
						// instead of FAILED; both are persisted and reported with code 1316.
						if(statusCode == 404) {
							//Not found
							jMessage.setStatus(JXMessage.Status.EXPIRED);
						} else {
							jMessage.setStatus(JXMessage.Status.FAILED);
						}
						JXEntityFactory.getInstance().getMessageDao().update(jMessage);
						String errorMsg = exception.getMessage();
						notifyMessageError(jMessage, 1316, errorMsg);
					}
					
					@Override
					public void onDownloading(String transferId, long current, long total) {
						JXLog.d(JXLog.Module.message, LOG_TAG, "download", "download file onDownloading current =" + current + ", tatal =" + total);
						jMessage.setStatus(JXMessage.Status.DOWNLOADING);
						notifyMessageProgress(jMessage, total, current);
					}
				});
			} catch (Exception e) {
				JXLog.e(JXLog.Module.message, LOG_TAG, "download", "load message failure:" + messageId, e);
				downloadCalls.remove(messageId);
				jMessage.setStatus(JXMessage.Status.FAILED);
				JXEntityFactory.getInstance().getMessageDao().update(jMessage);
				String errorMsg = e.getMessage();
				notifyMessageError(jMessage, 1316, errorMsg);
				return;
			}
			// No call returned also counts as a failure with code 1316, but the message status
			// stays DOWNLOADING here.
			if(call == null) {
				notifyMessageError(jMessage, 1316, "remote url is empty");
				return;
			}
			// Registered after the request starts, so cancelDownload and the duplicate guard can
			// find it.
			downloadCalls.put(messageId, call);
		}
		
	}
    
    /**
     * 根据消息对象取消消息发送或接收
     * @param jxMessage 消息对象
     */
    public final void cancelTransfer(final JXMessage jxMessage) {
    	final String messageId = jxMessage.getMessageId();
    	switch (jxMessage.getDirect()) {
		case SEND:
			MessageSender.getInstance().cancelSend(messageId);
			break;
		case RECEIVE:
			cancelDownload(messageId);
			break;
		default:
			break;
		}
    }
    
    /**
     * 根据消息id取消消息下载
     * @param messageId 存储对象Id
     */
    public final void cancelDownload(String messageId) {
    	if(messageId == null) return;
    	
    	Call call = downloadCalls.get(messageId);
    	if(call != null) {
    		call.cancel();
    	}
    }
    
    /**
     * 取消消息下载
     * @param jxMessage 消息对象
     */
    public final void cancelDownload(JXMessage jxMessage) {
    	if(jxMessage == null) return;
    	String messageId = jxMessage.getMessageId();
		cancelDownload(messageId);
    }
    
    /**
     * 发送阅后即焚消息
     * @param messageId 消息id
     */
    public static void burnMessage(String messageId) {
    	JXLog.d(JXLog.Module.message, "JXChatManager", "burn", "burn message " + messageId);
    	BurnHandler burnHandler = BurnHandler.getInstance();
    	if(burnHandler == null) {
    		JXLog.d(JXLog.Module.message, "JXChatManager", "burn", "burn handler has destroyed");
    		return;
    	}
    	android.os.Message message = burnHandler.obtainMessage(BurnHandler.BURN);
    	message.obj = messageId;
    	burnHandler.sendMessage(message);
    }
    
    /**
     * 提交Bug到服务器<br>
     * logOnly为true时只生成日志文件的key，不提交
     * @param title
     * @param content
     * @param logOnly 是否仅处理日志文件
     * @param jxCallback
     */
	public final void reportBug(final String title, final String content, boolean logOnly, final JXCallback jxCallback) {
		if(!"jiaxin".equals(JXConfigManager.getInstance().getTenantId())) {
			JXLog.w(JXLog.Module.message, LOG_TAG, "bugs", "current app is not demo, can't report bugs");
			if(jxCallback != null) {
				jxCallback.onError(JXErrorCode.UNKNOWN, "current app is not demo, can't report bugs");
			}
			return;
		}
		
		boolean active = NetworkUtil.isActive(JXApplication.getInstance().getContext());
		if(!active) {
			if(jxCallback != null) {
				jxCallback.onError(JXErrorCode.NOT_AUTHORIZED, "network disconnected");
			}
			return;
		}
		
	    try {
	    	// In logOnly mode the method returns after building a dated per-user key, without any
	    	// network request and without calling jxCallback.
	    	if(logOnly) {
				String date = DateUtil.getDate();
				String tmpName = JXEntityFactory.getInstance().getSession().getCurrentUsername();
				StringBuffer tmpPath = new StringBuffer();
				tmpPath.append(date).append("/").append(tmpName).append("/").append(UUID.randomUUID().toString()).append(".log");
				String osskey = tmpPath.toString();
				return;
			}
			
			//提交服务器
			final String urlpath = new StringBuilder().append("/rest/").append(JXConfigManager.getInstance().getUrlOfAppKey()).append("/bugs").toString();
			final String requestUrl = JXConfigManager.getInstance().getRequestUrl(urlpath);
			
			final Map<String, String> headers = new HashMap<String, String>();
			// Every request carries a 30000 timeout header; a session token is attached only when
			// one exists.
			headers.put("jxtimeout", String.valueOf(30000));
			headers.put("Content-Type", "application/json");
			String token = JXEntityFactory.getInstance().getSession().getToken();
			if(token != null) {
				headers.put("X-Token", token);
			}
			
			final String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			final String osskey  = null;
			
			new Thread(new Runnable() {
				public void run() {
					try {
						JSONObject jObject = new JSONObject();
						jObject.put("title", title);
						jObject.put("content", content);
						// A missing username and osskey are sent as empty strings so the JSON
						// always has both fields.
						if(currentUsername != null) {							
							jObject.put("username", currentUsername);
						} else {
							jObject.put("username", "");
						}
						if(osskey != null) {
							jObject.put("osskey", osskey);
						} else {
							jObject.put("osskey", "");
						}
						
						JXResponseEntity httpResponse = JXHttpClient.getInstance().execute(requestUrl, headers, jObject.toString(), "POST");
						int status = httpResponse.getCode();
						String result = httpResponse.getContent();
						if(200 == status) {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.getInt("code");
							String message = jsonObject.getString("message");
							JXLog.w(JXLog.Module.message, LOG_TAG, "rcdbug", "bug record code:" + code + ",reason:" + message);
							if(200 == code) {
								if(jxCallback != null) {
									JXAsyncService.getInstance().dispatchSuccess(jxCallback);
								}
							} else {											
								if(jxCallback != null) {
									JXAsyncService.getInstance().dispatchError(jxCallback, code, message);
								}
							}
						} else {
							JXLog.w(JXLog.Module.message, LOG_TAG, "rcdbug", "bug record failed http status code:" + status);
							if(jxCallback != null) {
								JXAsyncService.getInstance().dispatchError(jxCallback, status, "request failed");
							}
						}
					} catch(Exception e) {   
						JXLog.e(JXLog.Module.message, LOG_TAG, "rcdbug", "title=" + title + ",content=" + content);
						JXLog.e(JXLog.Module.message, LOG_TAG, "rcdbug", e.getMessage(), e);
						if(jxCallback != null) {
							JXAsyncService.getInstance().dispatchError(jxCallback, JXErrorCode.UNKNOWN, e.getMessage());
						}
					}
				}
			}).start();
	    } catch(Exception e) {
	    	JXLog.e(JXLog.Module.message, LOG_TAG, "bugs", "title=" + title + ",content=" + content);
			JXLog.e(JXLog.Module.message, LOG_TAG, "bugs", e.getMessage(), e);  
			if(jxCallback != null) {
				jxCallback.onError(JXErrorCode.UNKNOWN, "oss onFailure " + e.getMessage());
			}
		}
	}
    
    /**
     * Only the chat and group-chat listeners are registered here; the normal and error listeners
     * are not.
     */
    final void registerListeners() {
		chatStanzaListener.register();
		groupChatStanzaListener.register();
	}
    
    /**
     * Empties the message cache, the chat map and the timeout records; response timers and running
     * downloads are left untouched.
     */
    final void clearCaches() {
    	if(messageCache != null) {
    		messageCache.clear();
    	}
    	if(chatMap != null) {
    		chatMap.clear();
    	}
    	if(timeoutRecords != null) {
    		timeoutRecords.clear();
    	}
	}
    
    /**
     * Creates and initialises the heartbeat if needed, so it can be called before or after
     * setConnection; with no connection set, the init target is null.
     */
    final void startHeartBeat() {
		if(heartBeat == null) {
			heartBeat = JXSmartHeartBeat.create();
		}
		if (!heartBeat.isInited()) {
			heartBeat.onInit(getXmppConnection());
		}
		heartBeat.start();
	}
    
    final void stopHeartBeat() {
		if(heartBeat != null) {			
			heartBeat.stop();
		}
	}

    /**
     * 异步断开网络
     */
    public final void disconnectAsync() {
    	JXAsyncService.getInstance().asyncExecute(new Runnable() {
			@Override
			public final void run() {
				disconnect();
			}
		});
	}
    
    final void disconnect() {
    	if (connection != null) {
    		JXLog.d(JXLog.Module.message, LOG_TAG, "disconnect", "connection disconnect....");
    		// Automatic reconnection is turned off first so the disconnect below is not followed
    		// by a reconnect attempt.
    		connection.disableAutomaticReconnection();
    		connection.disconnect();
    	} else {
    		JXLog.d(JXLog.Module.message, LOG_TAG, "disconnect", "connection is null, disconnected already");
    	}
    }
    
    /**
     * Only detaches the connection listener; the connection itself stays open.
     */
    final void closeConnection() {
    	if (connection != null) {
    		connection.removeConnectionListener();
    	}
	}
    
    /**
     * Calls every registered listener on the caller's thread; a listener that throws stops the
     * rest from being notified.
     */
    final void notifyConnected() {
    	for (JXConnectionListener connectionListener : connectionListeners) {
			connectionListener.onConnected();
		}
	}
    
    final void notifyDisconnected(int reason) {
    	for (JXConnectionListener connectionListener : connectionListeners) {
			connectionListener.onDisconnectioned(reason);
		}
	}
    
    final void notifyReconnecting() {
    	for (JXConnectionListener connectionListener : connectionListeners) {
			connectionListener.onReconnecting();
		}
	}

    /**
     * 注册连接的事件监听
     */
    public final void addConnectionListener(JXConnectionListener connectionListener) {
    	if(connectionListener == null) return;
		if(!connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}
    
    /**
     * 移除连接的事件监听
     */
    public final void removeConnectionListener(JXConnectionListener connectionListener) {
    	if(connectionListener == null) return;
		connectionListeners.remove(connectionListener);
	}
    
	/**
	 * 根据登录的账号和密码来注册用户名
	 * 
	 */
	public static boolean createAccount(String username, String password) throws JXException {
		if(TextUtils.isEmpty(username)
				|| TextUtils.isEmpty(password)) {
			return false;
		}
		
		username = username.toLowerCase();
        // Letters, digits, underscores and CJK characters only, with no leading or trailing
        // underscore; "bob_1" passes, "_bob" and "bob_" fail.
        String regEx = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]+$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(username);
        if (!m.find()) {
            throw new JXException(1012, "username contains illegal character");
        }
		
		try {
			JXApplication.getInstance().getServerConfig();
			JXEntityFactory.getInstance().getUri();
			String urlPath = JXUri.getCreateUserPath();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(urlPath);
			// A missing request URL returns false instead of throwing.
			if(requestUrl == null) return false;

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("jxtimeout", String.valueOf(30000));
			headers.put("Content-Type", "application/json");
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", username);
			jsonObject.put("name", username);
			jsonObject.put("password", password);
			
			String requestBody =  jsonObject.toString();
			JXResponseEntity httpResponse = JXHttpClient.getInstance().execute(requestUrl, headers, requestBody, "POST");
			int httpCode = httpResponse.getCode();
			String responseBody = httpResponse.getContent();
			JXLog.d("create account response\r\n" + responseBody);
			
			// A non-200 HTTP status is thrown before the body is parsed, so only a 200 response is
			// checked for its JSON code.
			if(httpCode != 200) {
				JXLog.w(JXLog.Module.message, "JXChatManager", "createAcc", " failed status code=" + httpCode);
	            throw new JXException("create failed reason=" + httpCode);
			}
			
			JSONObject jobject = new JSONObject(responseBody);
			
			int code = jobject.getInt("code");
			if(200 != code) {
				if(409 == code) {
					throw new JXException(1011, "username has exist");
				}
				if(400 == code) {
					throw new JXException(1012, "illegal username");
				}
				if (403 == code) {
					JXLog.w(JXLog.Module.mcs, "JXChatManager","createAcc", "creat user forbidden.");
					throw new JXException(1013, "creat mcs user exception, username:"+username);
				}
	            JXLog.w(JXLog.Module.message, "JXChatManager", "createAcc", "failed code=" + code + ",username=" + username);
	            throw new JXException("create failed reason=" + code);
			}
			
			return true;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, "JXChatManager", "createAcc", "username=" + username);
			JXLog.e(JXLog.Module.message, "JXChatManager", "createAcc", e.getMessage(), e);
            if(e instanceof  JXException) {
                throw ((JXException) e);
            }
            throw new JXException(e.getMessage());
		}
	}
    
    /**
     * 加载所有会话
     */
    public static void loadAllConversations() {
    	JXEntityFactory.getInstance().getConversationManager().loadConversations();
    }
    
    
    public static void clearGroups() {
    	GroupChatManager.getInstance().clear();
    }
    
    /**
     * 获取会话列表。
     * @return
     */
    public static List<JXConversation> getConversations() {
    	return JXEntityFactory.getInstance().getConversationManager().getConversations();
    }
    
    /**
     * 刷新会话列表并排序
     */
    public static void resetConversations() {
    	JXEntityFactory.getInstance().getConversationManager().sortConversations();
    }
    
    /**
     * 获取所有的未读消息数
     */
    public static int getUnreadCount() {
    	return JXEntityFactory.getInstance().getConversationManager().getUnreadCount();
    }
    
    /**
     * 删除会话
     * 
     * @param convId 会话Id
     * @return int
     */
    public static int removeConversation(long convId) {
    	return JXEntityFactory.getInstance().getConversationManager().removeConversation(convId);
    }
    
    /**
     * 删除所有会话
     * 
     * @return int
     */
    public static int removeAllConversations() {
    	return JXEntityFactory.getInstance().getConversationManager().removeAllConversations();
    }
    
    /**
     * 刷新SDK的用户登录信息
     */
	public static void refreshSession() {
		JXEntityFactory.getInstance().getSession().refresh();
	}
	
	/**
	 * 判断SHELL是否已连接上
	 * @return 如果已连接，返回true，否则返回false
	 */
	public static boolean isSessionConnected() {
		return JXEntityFactory.getInstance().getSession().isConnected();
	}
	
	/**
     * 根据会话id获取会话。
     * @param convId 会话id号
     * @return 会话实例的对象
     */
    public static JXConversation getConversationById(long convId) {
        return JXEntityFactory.getInstance().getConversationManager().getConversationById(convId);
    }
    
    /**
     * 确认网络连接恢复正常
     */
    public final void onNetworkConnected() {
    	JXLog.d(JXLog.Module.message, LOG_TAG, "netcnt", "client network connected~");
    	this.networkConnected = true;
    	this.networkGate.open();
    }
    
    /**
     * 确认网络连接断开
     */
    public final void onNetworkDisconnected() {
		JXLog.d(JXLog.Module.message, LOG_TAG, "netdiscnt", "client network disconnected~");
		this.networkConnected = false;
		this.networkGate.close();
	}
    
    final ConditionVariable getNetworkGate() {
    	return networkGate;
    }
    
    final String getRobotUsername() {
		return robotUsername;
	}
    
    final void setRobotUsername(String robotUsername) {
		this.robotUsername = robotUsername;
	}
    
    /**
     * 获取满意度评价配置
     * @return 满意度评价配置对象
     */
    public final JXSatisfication getSatisfaction() {
    	String methodName = "getSatisfication";
    	
    	JXSatisfication jxSatisfication = JXConfigManager.getInstance().getSatisfication();
    	if(jxSatisfication != null) {
    		return jxSatisfication;
    	}
    	
    	Callable<JXSatisfication> callable = new Callable<JXSatisfication>() {

			@Override
			public JXSatisfication call() throws Exception {
				return JXConfigManager.getInstance().fetchSatisfication();
			}
		};
		ExecutorService executor = JXAsyncService.getInstance().getExecutor();
		Future<JXSatisfication> jSatisficationTask = executor.submit(callable);
		try {
			jxSatisfication = jSatisficationTask.get(30000L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, LOG_TAG, methodName, e.getMessage(), e);
		}
		return jxSatisfication;
    }
    
    /**
	 * 异步提交服务质量评分
	 * @param configName 配置名称
	 * @param configValue 服务质量评级
	 * @return 是否提交成功
	 */
	public static boolean updateConfig(String configName, int configValue) {
		return JXConfigManager.getInstance().submitSatisficationAsync(configName, configValue);
	}
	
	/**
     * 获取开发者配置
     * 开发者调试用接口
     * @return 开发者配置对象
     */
    public final DeveloperConfig getDevelopConfig() {
    	String methodName = "loadDevelopConfig";
    	DeveloperConfig developConfig = JXConfigManager.getInstance().getDeveloperConfig();
    	if(developConfig != null) {
    		return developConfig;
    	}
    	
    	Callable<DeveloperConfig> callable = new Callable<DeveloperConfig>() {
			@Override
			public DeveloperConfig call() throws Exception {
				return JXConfigManager.getInstance().fetchDeveloperConfig();
			}
		};
		ExecutorService executor = JXAsyncService.getInstance().getExecutor();
		Future<DeveloperConfig> developConfigTask = executor.submit(callable);
		try {
			developConfig = developConfigTask.get(30000L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, LOG_TAG, methodName, e.getMessage(), e);
		}
		return developConfig;
	}
    
    /**
	 * 异步清除本地缓存
	 * @param context
	 */
    public final void clearLocalCache(final Context context) {
    	JXAsyncService.getInstance().asyncExecute(new Runnable() {
			@Override
			public final void run() {
				RemoteFileNames.deleteAll();
			}
		});
    }
    
    /**
     * Measures how long the customer waited for this agent reply in seconds and appends a
     * TimeoutRecord for the session. Nothing is recorded when timeouts are disabled or the session
     * has no ResponseTimer. With at most one message in the conversation, the wait is now minus
     * requestTime: a request 90000 ms ago gives 90, which is a timeout when the configured limit
     * is 60.
     */
    private void calculateResponseTimeout(JXMessage jxMessage) {
    	DeveloperConfig developerConfig = JXConfigManager.getInstance().getDeveloperConfig();
    	if (developerConfig == null || !developerConfig.isResponseTimeoutEnabled()) {
			return;		
		}
    	int timeout = developerConfig.getResponseTimeout();
    	boolean isTimeout = false;
    	long waitDuration = 0;
    	JXConversation cConversation = getCustomerServiceConversation(jxMessage.getTo());
    	// getCustomerServiceConversation can return null, so this line throws for an unknown
    	// target; sendMessage catches that in its outer handler.
    	ResponseTimer responseTimer = responseTimers.get(cConversation.getSessionId());
    	if (responseTimer == null) {    	
    		return;			
		}
    	
    	int count = cConversation.getMessageList().size();
    	// With earlier messages, the loop walks backwards from the second-to-last message and
    	// returns without a record when it reaches an outgoing message; a message older than the
    	// session request stops the walk and steps one message forward again.
    	if(count > 1) {
    		JXMessage previousMsg = null;
    		if ((previousMsg = cConversation.getMessageList().get(count - 2)) == null) {
				return;
			}
    		for (int i = 2; i < count; i++) {
    			previousMsg = cConversation.getMessageList().get(count - i);
				if (responseTimer != null && (previousMsg.getDate() - responseTimer.requestTime) < 0) {
					JXLog.d(JXLog.Module.message, LOG_TAG, "calculateTimeout", "previous message before request ,previous = " + previousMsg.getDate() + ", request = " + responseTimer.requestTime);
					i--;
					previousMsg = cConversation.getMessageList().get(count - i);
					break;
				}
				if (previousMsg.isSend()) {
					return;
				}
			}
    		if (previousMsg.getMessageId() == jxMessage.getMessageId()){
    			if (responseTimer != null && responseTimer.replyTime == 0) {
					waitDuration = (System.currentTimeMillis() - responseTimer.requestTime)/1000;
				}
    		} else {
    			// Otherwise the wait is the gap between this reply and the chosen earlier message,
    			// converted from milliseconds to seconds by integer division, so 59999 ms counts
    			// as 59.
    			waitDuration = (jxMessage.getDate() - previousMsg.getDate())/1000;//millisecond -> second
			}
    	} else {  
    		waitDuration = (System.currentTimeMillis() - responseTimer.requestTime)/1000;
    	}
    	// The limit is inclusive: a wait equal to the timeout is already a timeout.
    	if (waitDuration >= timeout) {
			JXLog.w(JXLog.Module.message, LOG_TAG, "calculateTimeout", "response message timeout duration=" + waitDuration);
			isTimeout = true;
		}
    	TimeoutRecord timeoutRecord = new TimeoutRecord();
    	timeoutRecord.sessionId = cConversation.getSessionId();
    	timeoutRecord.waitDuration = waitDuration;
    	timeoutRecord.timedOut = isTimeout;
    	
    	// The first record for a session creates its list, later ones are appended, so the list
    	// keeps every measured reply in order.
    	List<TimeoutRecord> records = null;
    	if ((records = timeoutRecords.get(cConversation.getSessionId())) == null) {    		
    		records = new ArrayList<TimeoutRecord>();
    		records.add(timeoutRecord);
    		timeoutRecords.put(cConversation.getSessionId(), records);
    	} else {    		
    		records.add(timeoutRecord);
    	}
    }
    
    /**
     * 获取快捷问题列表
     * @return 快捷问题列表
     */
    public final List<String> getQuickQuestions() {
    	List<String> quickQuestions = JXConfigManager.getInstance().getQuickQuestions();
    	if(quickQuestions != null) {
    		return quickQuestions;
    	}
    	JXAsyncService.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public final void run() {
				JXConfigManager.getInstance().getQuickQuestions();
			}
		});
    	//如果第一次初次请求结果为空，则返回空的数组
    	if(quickQuestions == null) {
    		quickQuestions = new ArrayList<String>();
    	}
    	return quickQuestions;
    }
    
    /**
     * 使用用户配置中的cid注册用户<br>
     * 此方法为同步方法<br>
     * @return 注册成功或用户名已存在时返回用户名
     * @throws JXException
     */
    public static String registerCustomerAccount() throws JXException {
    	if(JXConfigManager.getInstance().getCustomerConfig() == null){
    		throw new JXException("user config is null");
    	}
    	String uid = JXConfigManager.getInstance().getCustomerConfig().getCid();
    	if (TextUtils.isEmpty(uid)) {
    		JXLog.d(JXLog.Module.mcs, "JXChatManager", "registerWithCustomerId", "customerConfigJsonStr= " + JXConfigManager.getInstance().getCustomerConfig());
    		throw new JXException("cid is empty");
		}
    	//将cid以md5方式生成用户名
    	String username = MD5.hex(uid);
    	String password = UUID.randomUUID().toString();
    	JXLog.d(JXLog.Module.mcs, "JXChatManager", "registerWithCustomerId", "username md5= " + username);
    	
    	boolean result;
    	try {
	    	result = MessageChatManager.createAccount(username, password);
    	} catch (Exception e) {
    		// Non-JX exceptions are replaced by a generic JXException, and JX errors other than
    		// 1011 are rethrown; only 1011 is treated as success.
    		if (!(e instanceof JXException)) {
    			throw new JXException("registerWithConfig occur exception.");
    		}
    		JXException jx = (JXException) e;
    		if (jx.getErrorCode() != 1011){
    			throw jx;
    		}
    		// 用户名已存在时按注册成功处理
    		result = true;
    	}
    	if (result) {		   	
    		return username;
		}
		return null;
    }
    
    /**
     * Deletes the app database named after the current username plus the message suffix; the name
     * depends on the session, so it must run while the session still has that username.
     */
    static void deleteMessageDatabase() {
    	String suffix = "_message.db";
    	String username = JXEntityFactory.getInstance().getSession().getCurrentUsername();
    	String fullName = username + suffix;
    	Context context = JXApplication.getInstance().getContext();
    	context.deleteDatabase(fullName);
    }
    
    /**
     * Keeps chatMap in step with the ChatManager by storing every created chat under its
     * participant JID, replacing any earlier chat for that JID.
     */
    private final class ChatListener implements ChatManagerListener {

		@Override
		public final void chatCreated(Chat chat, boolean createdLocally) {
			String jid = chat.getParticipant();
			chatMap.put(jid, chat);
		}
		
	}
    
    /**
     * Receives server acknowledgements, receipts and error replies by message id and applies them
     * to the cached message, persisting status changes and notifying the app. Each method returns
     * early when the id is not in messageCache.
     */
    public final class MessageCallback {
        
        private final String callbackTag = "msgcallback";
        
        /**
         * Acknowledges the id to MessageSender first, then sets REJECTED for a rejection code and
         * FAILED otherwise. In single chats a not_acceptable condition is reported as 1321 instead
         * of the parsed code; the condition name is the description.
         */
        public final void onError(String messageId, XMPPError errorDescriptive) {
			try {
				JXLog.d(JXLog.Module.message, callbackTag, "error", "message send error response from server:" + messageId);
				MessageSender.getInstance().acknowledge(messageId);
				JXMessage messageCache = getMessageById(messageId);
				if(messageCache == null) {
					JXLog.e(JXLog.Module.message, callbackTag, "error", "can't find message by messageId:" + messageId);
					return;
				}
				int errorCode = JXErrorCode.parseError(errorDescriptive);
				
				Status status = Status.FAILED;
				if (JXErrorCode.MESSAGE_REJECTED == errorCode) {
					status = Status.REJECTED;
				}
				
				messageCache.setStatus(status);
				JXEntityFactory.getInstance().getMessageDao().update(messageCache);
				if (JXMessage.ChatType.SINGLE_CHAT == messageCache.getChatType() 
						&& XMPPError.Condition.not_acceptable == errorDescriptive.getCondition()) {
					errorCode = 1321;
				}
		        notifyMessageError(messageCache, errorCode, errorDescriptive.getCondition().name());
			} catch (Exception e) {
				JXLog.e(JXLog.Module.message, callbackTag, "error", "id=" + messageId);
				JXLog.e(JXLog.Module.message, callbackTag, "error", e.getMessage(), e);
			}
		}
		
		/**
		 * A server acknowledgement moves an outgoing message to SENDED, persists it and notifies
		 * success, then burns it if it is burn-after-read.
		 */
		public final void onReceived(String messageId) {
			try {
				JXLog.d(JXLog.Module.message, callbackTag, "receive", "message received response from server:" + messageId);
				MessageSender.getInstance().acknowledge(messageId);
				JXMessage messageCache = getMessageById(messageId);
				if(messageCache == null) {
					JXLog.e(JXLog.Module.message, callbackTag, "receive", "can't find message by messageId:" + messageId);
					return;
				}
				
				// A message already REJECTED or FAILED keeps that status even when an
				// acknowledgement arrives later.
				switch (messageCache.getStatus()) {
				case REJECTED:
					JXLog.w(JXLog.Module.message, callbackTag, "receive", "message was rejected by receiver");
					return;
				case FAILED:
					JXLog.w(JXLog.Module.message, callbackTag, "receive", "message was failed");
					return;
				default:
					break;
				}
				
				if(messageCache.isSend()) {
					messageCache.setStatus(JXMessage.Status.SENDED);
					JXEntityFactory.getInstance().getMessageDao().update(messageCache);
			        notifyMessageSuccess(messageCache);
					if(messageCache.isBurnAfterRead()) {
			        	messageCache.burn();
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.message, callbackTag, "receive", "id=" + messageId);
				JXLog.e(JXLog.Module.message, callbackTag, "receive", e.getMessage(), e);
			}
		}
		
		/**
		 * Delivery receipts move outgoing messages to DELIVERED, persist the status and raise a
		 * delivered event; receipts for incoming messages are ignored.
		 */
		public final void onDelivered(String messageId) {
			try {
				final JXMessage messageCache = getMessageById(messageId);
				if(messageCache == null) {
					JXLog.e(JXLog.Module.message, callbackTag, "delivered", "can't find message by messageId:" + messageId);
					return;
				}
				if(messageCache.isSend()) {
					messageCache.setStatus(JXMessage.Status.DELIVERED);
					JXEntityFactory.getInstance().getMessageDao().update(messageCache);
					JXEventNotifierManager.getInstance().sendMessageDeliveriedEvent(messageCache);
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.message, callbackTag, "delivered", "id=" + messageId);
				JXLog.e(JXLog.Module.message, callbackTag, "delivered", e.getMessage(), e);
			}
		}
		
		/**
		 * Read receipts mark outgoing messages read and raise a displayed event; unlike the other
		 * callbacks this one has no exception handler.
		 */
		public final void onDisplayed(String messageId) {
			JXMessage messageCache = getMessageById(messageId);
			if(messageCache == null) {
				JXLog.e(JXLog.Module.message, callbackTag, "display", "can't find message by messageId:" + messageId);
				return;
			}
			
			if(messageCache.isSend()) {
				messageCache.setAsRead();
				JXEventNotifierManager.getInstance().sendMessageDisplayedEvent(messageCache);
			}
		}

    }
    
    /**
     * Session timing in epoch milliseconds; replyTime stays 0 until the first agent reply in
     * sendMessage sets it.
     */
    final class ResponseTimer {

		long requestTime;
		long replyTime;
    }
    
    /**
     * One measured agent reply: the session, the wait in seconds and whether it reached the
     * configured timeout.
     */
    final class TimeoutRecord {

		String sessionId;
		long waitDuration;
		boolean timedOut;
	}
}
