/*
 * Manages the user's open chatrooms through XMPP multi-user chat, with a REST call for searching
 * them. searchChatrooms asks the server for rooms by keyword. joinChatroom reads the room's name,
 * stores the chatroom through ChatroomDao and enters the room under the app-key-prefixed nickname.
 * leaveChatroom exits the room. initialize must have been given the live connection before any
 * room call, because every MultiUserChat is looked up through it. On entry a single shared
 * occupant listener is attached; its joined and left events become a room id and username and go
 * to every registered ChatroomEventListener, except those about the user.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.callback.McsParticipantStatusListener;
import com.quavenia.im.chat.common.dao.ChatroomDao;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXRestChatroom;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chatrooms: open rooms on chatroom.&lt;domain&gt;, the room node being the chatroom id, entered as
 * "&lt;appKey&gt;_&lt;username&gt;". The server lists them (JXUri.getChatroomsPath). Other occupants
 * entering (those found on entering too) and leaving go to the ChatroomEventListeners.
 */
final class ChatroomManager {

    private static final String tag = "JXChatroomManager";

    /**
     * Created eagerly, so every caller shares one listener list and one connection.
     */
    private static final ChatroomManager instance = new ChatroomManager();

    /**
     * Copy-on-write, so listeners may be added or removed while report is looping over them: each
     * loop walks the snapshot it started with.
     */
    private final List<ChatroomEventListener> eventListeners = new CopyOnWriteArrayList<ChatroomEventListener>();
    /**
     * Volatile so a connection set by initialize is seen by the threads that make room calls;
     * until the first initialize it is null.
     */
    private volatile XMPPConnection connection;

    /**
     * One instance serves every room, since report takes the room id from the occupant's address;
     * nickname changes, kicks and bans are not reported.
     */
    private final McsParticipantStatusListener occupantListener = new McsParticipantStatusListener() {
        @Override
        public void joined(String participant, Presence presence) {
            report(participant, true);
        }

        @Override
        public void left(String participant) {
            report(participant, false);
        }

        @Override
        public void nicknameChanged(String participant, String newNickname) {
        }

        @Override
        public void kicked(String participant, String actor, String reason) {
        }

        @Override
        public void banned(String participant, String actor, String reason) {
        }
    };

    private ChatroomManager() {
    }

    static ChatroomManager getInstance() {
        return instance;
    }

    /** Called for each new connection. */
    void initialize(XMPPConnection connection) {
        this.connection = connection;
    }

    void addChatroomEventListener(ChatroomEventListener listener) {
        eventListeners.add(listener);
    }

    void removeChatroomEventListener(ChatroomEventListener listener) {
        eventListeners.remove(listener);
    }

    /** REST GET; an empty keyword lists them all. Answer {"code":200, "chatrooms":[{id, subject}]}. */
    List<JXRestChatroom.SearchChatroomResult> searchChatrooms(String keyword, int start, int pageSize) throws JXException {
        try {
            // Builds the query on the chatroom path; the keyword is URL-encoded as UTF-8, so
            // keyword "a b", start 0, size 20 gives "?keyword=a+b&start=0&size=20". A null keyword
            // makes URLEncoder throw, which ends in error() below.
            String url = JXConfigManager.getInstance().getRequestUrl(JXEntityFactory.getInstance().getUri().getChatroomsPath())
                    + "?keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&start=" + start + "&size=" + pageSize;
            // A reply without a "chatrooms" array makes getJSONArray throw a JSONException, which
            // the generic catch wraps.
            JSONArray rooms = HttpUtil.requestJson(url, null, "GET").getJSONArray("chatrooms");
            List<JXRestChatroom.SearchChatroomResult> found = new ArrayList<JXRestChatroom.SearchChatroomResult>();
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.getJSONObject(i);
                found.add(new JXRestChatroom.SearchChatroomResult(room.getString("id"), room.getString("subject")));
            }
            return found;
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            throw error("search", e);
        }
    }

    /** The chatroom as stored when it was joined, or null. */
    JXChatroom getChatroomInfo(String roomId) {
        return ChatroomDao.getChatroom(roomId);
    }

    /** Asks the room its name (an unknown chatroom fails here), stores the chatroom, enters the room. */
    void joinChatroom(String roomId) throws JXException {
        try {
            MultiUserChat muc = getMultiUserChat(roomId);
            // The room-info query fails for a room the server doesn't know, so nothing is stored
            // and the room is not entered; the chatroom is stored before entering.
            String name = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(muc.getRoom()).getName();
            ChatroomDao.saveChatroom(roomId, new JXChatroom(roomId, name));
            // Only a room not yet entered gets the listener and a join, so joining again just
            // refreshes the stored name.
            if (!muc.isJoined()) {
                muc.addParticipantStatusListener(occupantListener);
                // The nickname becomes the occupant's resource, which report later turns back into
                // a username through JIDUtil.
                muc.join(JXConfigManager.getInstance().prefixAppKey(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername()));
            }
        } catch (Exception e) {
            throw error("join", e);
        }
    }

    void leaveChatroom(String roomId) throws JXException {
        try {
            // Leaving keeps the chatroom stored by joinChatroom, so getChatroomInfo still returns
            // it afterwards.
            getMultiUserChat(roomId).leave();
        } catch (Exception e) {
            throw error("leave", e);
        }
    }

    MultiUserChat getMultiUserChat(String roomId) {
        // The room address is the id at the chatroom domain, e.g. "lobby" becomes "lobby@" +
        // chatRoomDomain, looked up on the connection from the last initialize.
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomId + "@" + JXConfigManager.chatRoomDomain);
    }

    private void report(String participant, boolean joined) {
        // An occupant address is room@domain/nickname: for "lobby@<domain>/<nick>" the resource
        // gives the username and the localpart gives the room id "lobby".
        String username = JIDUtil.getUsernameFromJid(XmppStringUtils.parseResource(participant));
        String room = XmppStringUtils.parseLocalpart(participant);
        // Smack 4.1.9 may take the user's own entering presence for another occupant's.
        if (username.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
            return;
        }
        for (ChatroomEventListener l : eventListeners) {
            if (joined) {
                l.onMemberJoined(room, username);
            } else {
                l.onMemberLeft(room, username);
            }
        }
    }

    /**
     * Logs, then returns rather than throws, so callers write "throw error(...)"; the code comes
     * from parseException and the message is kept.
     */
    private static JXException error(String method, Exception e) {
        JXLog.e(JXLog.Module.chatroom, tag, method, e.getMessage(), e);
        return new JXException(JXErrorCode.parseException(e), e.getMessage());
    }
}
