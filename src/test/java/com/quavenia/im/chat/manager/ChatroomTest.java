/*
 * Exercises the SDK's chatroom features against an ImCloud started once for the class, with two
 * users and three rooms, of which only two have "Qroom" in their subject. Before each test the SDK
 * user logs in, and every chatroom listener, message callback and message event is turned into a
 * short string in the told queue. next() drains that queue while idling Robolectric's main looper,
 * because SDK callbacks posted there never run otherwise. The other occupant is a direct Smack
 * connection on port 15222 that logs in with a token issued by the cloud. After each test the
 * listener is removed and the SDK user logs out.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import standin.ImCloud;

/** Chatrooms of the SDK user (qme); the other occupant (qpeer) is a plain Smack connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatroomTest {
    /**
     * Server user names are APP + "_" + name, e.g. "t1#app_qme".
     */
    static final String APP = "t1#app", ME = "qme", PEER = "qpeer";
    static ImCloud cloud;
    final JXImManager.Chatroom chatrooms = JXImManager.Chatroom.getInstance();
    /** What the SDK told: "ok id", "err id code", "MESSAGE_NEW id", "joined room user", "left room user". */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    /**
     * Member join and leave events are recorded with the room id and the user name, as next()
     * returns them.
     */
    final ChatroomEventListener listener = new ChatroomEventListener() {
        public void onMemberJoined(String room, String user) { told.add("joined " + room + " " + user); }
        public void onMemberLeft(String room, String user) { told.add("left " + room + " " + user); }
    };

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        cloud.createUser(APP + "_" + ME, "pw");
        cloud.createUser(APP + "_" + PEER, "pw");
        cloud.createChatroom("qlobby", "Qroom Lobby");
        cloud.createChatroom("qtech", "Qroom Tech");
        cloud.createChatroom("qmisc", "Other");
    }

    @Before
    public void login() throws Exception {
        // The manager is initialised again before every login, so each test starts from the same
        // app key.
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP);
        // LoginTest.login returns 0 when the login succeeded.
        assertEquals(0, LoginTest.login(ME, "pw"));
        chatrooms.addChatroomEventListener(listener);
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            public void onSuccess(JXMessage m) { told.add("ok " + m.getMessageId()); }
            public void onError(JXMessage m, int code, String reason) { told.add("err " + m.getMessageId() + " " + code); }
            public void onProgress(JXMessage m, long total, long progress) { }
        });
        // Each message event is recorded as its event name and message id, e.g. "MESSAGE_NEW
        // <id>".
        JXImManager.Message.getInstance().registerEventListener(n -> told.add(n.getEvent() + " " + n.getData().getMessageId()));
    }

    @After
    public void logout() {
        chatrooms.removeChatroomEventListener(listener);
        JXImManager.Login.getInstance().logout();
    }

    /**
     * Waits at most 20 s in 20 ms polls and idles the main looper before each poll. It returns the
     * oldest unread entry, so tests must read events in the order they arrive.
     */
    String next() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = told.poll(20, TimeUnit.MILLISECONDS);
            if (s != null) {
                return s;
            }
        }
        throw new AssertionError("SDK told nothing");
    }

    static TextMessage text(String room, String content) {
        TextMessage m = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
        m.setContent(content);
        m.setTo(room);
        m.setChatType(JXMessage.ChatType.CHATROOM);
        m.setDirect(JXMessage.Direction.SEND);
        return m;
    }

    /**
     * Each result becomes "id:subject", so the order of the list and the paging can be checked
     * with one assert.
     */
    List<String> find(String keyword, int start, int size) throws JXException {
        List<String> ids = new ArrayList<>();
        chatrooms.getChatroomFromServer(keyword, start, size).forEach(r -> ids.add(r.getId() + ":" + r.getSubject()));
        return ids;
    }

    @Test
    public void listAndSearch() throws Exception {
        // "QROOM" matches the subjects but no room id, so the search ignores case and looks at
        // subjects. "qmisc", whose subject is "Other", is left out.
        assertEquals(Arrays.asList("qlobby:Qroom Lobby", "qtech:Qroom Tech"), find("QROOM", 0, 10));
        // A start of 1 skips the first of the two hits.
        assertEquals(Arrays.asList("qtech:Qroom Tech"), find("qroom", 1, 10));
        // A size of 1 keeps only the first hit.
        assertEquals(Arrays.asList("qlobby:Qroom Lobby"), find("qroom", 0, 1));
        // After logout there is no token, so the server answers 401, which arrives as the
        // exception's error code.
        JXImManager.Login.getInstance().logout();
        try {
            find("qroom", 0, 10);
            fail("listed without a token");
        } catch (JXException e) {
            assertEquals(401, e.getErrorCode());
        }
    }

    @Test
    public void joinInfoLeave() throws Exception {
        // A room's full JID is the room id followed by "@chatroom.localhost", and the SDK joins
        // with the full server user name as its nickname.
        String room = "qtech@chatroom.localhost", nick = APP + "_" + ME;
        chatrooms.join("qtech");
        assertEquals("Qroom Tech", chatrooms.getChatRoomInfo("qtech").getSubject());
        assertEquals(Arrays.asList(nick), cloud.roomOccupants(room));
        chatrooms.leave("qtech");
        // Waits up to 100 × 50 ms, that is 5 s, for the server to drop the occupant.
        for (int i = 0; i < 100 && cloud.roomOccupants(room).contains(nick); i++) {
            Thread.sleep(50); // the leave is not answered
        }
        assertFalse(cloud.roomOccupants(room).contains(nick));
        try {
            // Joining an unknown room must throw, and neither the SDK nor the cloud may keep a
            // record of that room afterwards.
            chatrooms.join("qnowhere");
            fail("joined an unknown chatroom");
        } catch (JXException e) {
            assertNull(chatrooms.getChatRoomInfo("qnowhere"));
            assertNull(cloud.roomOccupants("qnowhere@chatroom.localhost"));
        }
    }

    @Test
    public void messagesAndEvents() throws Exception {
        chatrooms.join("qlobby");
        // The peer must use TLS and checks the host with the default HTTPS hostname verifier.
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1")
                .setPort(15222).setServiceName("localhost").setSecurityMode(SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).setResource("phone").build());
        peer.connect();
        peer.login(APP + "_" + PEER, cloud.issueToken(APP + "_" + PEER));
        try {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat("qlobby@chatroom.localhost");
            BlockingQueue<Message> peerGot = new LinkedBlockingQueue<>();
            // Every message the peer hears in the room is collected in peerGot.
            muc.addMessageListener(peerGot::add);
            muc.join(APP + "_" + PEER);
            // The SDK reports the peer by its short name, without the APP prefix.
            assertEquals("joined qlobby " + PEER, next());

            TextMessage sent = text("qlobby", "hello room");
            JXImManager.Message.getInstance().sendMessage(sent);
            Message got = peerGot.poll(20, TimeUnit.SECONDS);
            // The SDK sends the text as a JSON body with a "content" field, together with an
            // extension element "chatroom" in the namespace "jx:message:chatroom".
            assertEquals("hello room", new JSONObject(got.getBody()).getString("content"));
            assertNotNull(got.getExtension("chatroom", "jx:message:chatroom"));
            assertEquals("ok " + sent.getMessageId(), next());

            Message reply = muc.createMessage();
            // The body is written by hand in the same JSON form, msgType 1 plus content, so the
            // SDK can read it as a text message.
            reply.setBody("{\"msgType\":1,\"content\":\"hi qme\"}");
            muc.sendMessage(reply);
            // An incoming message is reported under the sender's stanza id.
            assertEquals("MESSAGE_NEW " + reply.getStanzaId(), next());
            // The conversation is found by the bare room id and the CHATROOM type, and its subject
            // is the room subject.
            JXConversation conversation = JXImManager.Conversation.getInstance().getConversation("qlobby", JXMessage.ChatType.CHATROOM);
            assertEquals("Qroom Lobby", conversation.getSubject());
            JXMessage last = conversation.getMessageList().get(conversation.getMessageList().size() - 1);
            assertEquals("hi qme", ((TextMessage) last).getContent());
            assertEquals(PEER, last.getFrom());

            muc.leave();
            assertEquals("left qlobby " + PEER, next());
        } finally {
            // The peer is disconnected in finally, so a failed assert does not leave it in the
            // room.
            peer.disconnect();
        }
        // A chatroom never joined has no conversation to send in.
        TextMessage stray = text("qnever", "anyone?");
        JXImManager.Message.getInstance().sendMessage(stray);
        assertEquals("err " + stray.getMessageId() + " 1314", next());
    }
}
