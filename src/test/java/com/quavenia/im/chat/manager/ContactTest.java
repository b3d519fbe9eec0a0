/*
 * Tests the SDK's contacts: searching users, friend requests in both directions, the blacklist,
 * sends that are refused, and nicknames. Five users are created once. Each test logs in as cqme
 * with sending to strangers switched off, and the other side is played by Smack connections made
 * in peer(). Results flow through two queues: told holds the SDK's listener calls and message
 * errors, and peerGot holds every presence type and message error the peers receive. poll() drains
 * either queue while idling the main looper. Peers are kept in a list so that logout disconnects
 * them before the SDK user logs out.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.IDGenerator;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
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
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import standin.ImCloud;

/** Contacts of the SDK user (cqme); the other users are plain Smack connections. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * jid() turns a name into the full server JID, e.g. "cqme" gives "t1#app_cqme@localhost".
     */
    static final String APP = "t1#app", ME = "cqme";
    static ImCloud cloud;
    final JXImManager.Contact contacts = JXImManager.Contact.getInstance();
    /** What the SDK told ("request bob", "err 1319 FAILED"); what the peers got (presence types, errors). */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>(), peerGot = new LinkedBlockingQueue<>();
    final List<XMPPTCPConnection> peers = new ArrayList<>();
    final JXContactListener listener = new JXContactListener() {
        public void onFriendRequest(String u) { told.add("request " + u); }
        public void onFriendAccepted(String u) { told.add("accepted " + u); }
        public void onFriendRefused(String u) { told.add("refused " + u); }
        public void onFriendDeleted(String u) { told.add("deleted " + u); }
    };

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        for (String u : new String[] {ME, "cqpal", "cqfoe", "cqnick", "cqstranger"}) {
            cloud.createUser(APP + "_" + u, "pw");
        }
    }

    @Before
    public void login() throws Exception {
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP);
        // Switched off before every test because sendingIsRefusedToStrangersAndByBlacklisters
        // switches it on on the shared Config singleton.
        JXImManager.Config.getInstance().setAllowSendToStrangers(false);
        assertEquals(0, LoginTest.login(ME, "pw"));
        contacts.addContactListener(listener);
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            public void onSuccess(JXMessage m) { }
            // Records the code and the message status, e.g. "err 1319 FAILED".
            public void onError(JXMessage m, int code, String reason) { told.add("err " + code + " " + m.getStatus()); }
            public void onProgress(JXMessage m, long total, long progress) { }
        });
    }

    @After
    public void logout() {
        peers.forEach(XMPPTCPConnection::disconnect);
        contacts.removeContactListener(listener);
        JXImManager.Login.getInstance().logout();
    }

    static String jid(String user) {
        return APP + "_" + user + "@localhost";
    }

    /** A peer; manual: it answers subscription requests itself, else Smack accepts them. */
    XMPPTCPConnection peer(String user, boolean manual) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1")
                .setPort(15222).setServiceName("localhost").setSecurityMode(SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).setResource("phone").build());
        if (manual) {
            // In manual mode the test has to send subscribed or unsubscribed itself. The mode is
            // set before connecting.
            Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.manual);
        }
        // The filter lets through presences and any stanza that carries an error. A presence is
        // recorded as its type name, e.g. "subscribe", and anything else as "error " plus the
        // condition, e.g. "error forbidden". The listener is synchronous, so the queue keeps the
        // order of arrival.
        c.addSyncStanzaListener(s -> peerGot.add(s instanceof Presence ? ((Presence) s).getType().name()
                : "error " + ((Message) s).getError().getCondition()), s -> s instanceof Presence || s.getError() != null);
        c.connect();
        c.login(APP + "_" + user, cloud.issueToken(APP + "_" + user));
        // The peer is registered so that logout disconnects it.
        peers.add(c);
        return c;
    }

    /**
     * Sends a bare presence of the given type straight to the SDK user, as a peer's answer in the
     * subscription exchange.
     */
    static void send(XMPPTCPConnection from, Presence.Type type) throws Exception {
        Presence p = new Presence(type);
        p.setTo(jid(ME));
        from.sendStanza(p);
    }

    /**
     * Works for both queues: it polls in 20 ms slices for up to 15 s and idles the main looper
     * each time so SDK callbacks can run.
     */
    static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = queue.poll(20, TimeUnit.MILLISECONDS);
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("nothing came");
    }

    /** The next thing the peers got, skipping available/unavailable presences. */
    String peerNext() throws InterruptedException {
        // Both "available" and "unavailable" end with "available", so login presence traffic is
        // skipped and only subscription steps and errors are returned, in order.
        for (String s; ; ) {
            if (!(s = poll(peerGot)).endsWith("available")) {
                return s;
            }
        }
    }

    /**
     * The check runs first and then every 50 ms, and the test fails once 10 s have passed without
     * it returning true.
     */
    static void eventually(Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !check.call(); Thread.sleep(50)) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
        }
    }

    /**
     * local is passed straight to getContacts, so tests can compare the stored list with the
     * server list.
     */
    List<String> names(boolean local) throws Exception {
        List<String> names = new ArrayList<>();
        for (JXContact c : contacts.getContacts(local)) {
            names.add(c.getUsername());
        }
        return names;
    }

    @Test
    public void searchUsers() throws Exception {
        // Results are short user names in name order, not creation order, and include the user who
        // searches.
        assertEquals(Arrays.asList("cqfoe", "cqme", "cqnick", "cqpal", "cqstranger"), contacts.searchUsers("cq", true));
        assertTrue(contacts.searchUsers("cqzz", true).isEmpty());
    }

    @Test
    public void friendRequestsBothWays() throws Exception {
        XMPPTCPConnection pal = peer("cqpal", true);
        Roster palRoster = Roster.getInstanceFor(pal);
        // pal asks to subscribe to cqme, and the SDK reports this as a friend request.
        palRoster.createEntry(jid(ME), null, null);
        assertEquals("request cqpal", poll(told));
        // Accepting sends subscribed and then cqme's own subscribe, in that order.
        contacts.acceptFriendRequest("cqpal");
        assertEquals("subscribed", peerNext());
        assertEquals("subscribe", peerNext());
        // When pal approves, both rosters reach subscription type "both".
        send(pal, Presence.Type.subscribed);
        eventually(() -> names(false).contains("cqpal") && palRoster.getEntry(jid(ME)).getType() == ItemType.both);
        assertTrue(names(true).contains("cqpal"));

        // Deleting a friend sends unsubscribe and then unsubscribed, and pal's entry falls to
        // "none".
        contacts.deleteFriend("cqpal");
        assertEquals("unsubscribe", peerNext());
        assertEquals("unsubscribed", peerNext());
        eventually(() -> !names(true).contains("cqpal") && palRoster.getEntry(jid(ME)).getType() == ItemType.none);

        contacts.addFriend("cqpal");
        assertEquals("subscribe", peerNext());
        // Answering a request with unsubscribed is reported as a refusal, and the user is not
        // added.
        send(pal, Presence.Type.unsubscribed);
        assertEquals("refused cqpal", poll(told));
        assertFalse(names(false).contains("cqpal"));

        contacts.addFriend("cqpal");
        assertEquals("subscribe", peerNext());
        // pal approves and then asks back. The SDK reports the friend as accepted and answers the
        // subscribe with subscribed by itself.
        send(pal, Presence.Type.subscribed);
        send(pal, Presence.Type.subscribe);
        assertEquals("accepted cqpal", poll(told));
        assertEquals("subscribed", peerNext());
        eventually(() -> names(true).contains("cqpal"));

        // When pal removes its roster entry, the SDK reports the friend as deleted.
        palRoster.removeEntry(palRoster.getEntry(jid(ME)));
        assertEquals("deleted cqpal", poll(told));
        eventually(() -> !names(true).contains("cqpal"));
    }

    @Test
    public void blacklistStopsTheirMessages() throws Exception {
        XMPPTCPConnection foe = peer("cqfoe", true);
        contacts.addBlacklist("cqfoe");
        assertEquals(Arrays.asList("cqfoe"), contacts.getBlacklist(true));
        assertEquals(Arrays.asList("cqfoe"), contacts.getBlacklistFromServer());
        Message m = new Message(jid(ME), "{\"msgType\":1,\"content\":\"spam\"}");
        m.setType(Message.Type.chat);
        foe.sendStanza(m);
        // The server bounces a message from a blacklisted user back to its sender with the
        // condition "forbidden".
        assertEquals("error forbidden", peerNext());

        assertTrue(contacts.deleteBlacklist("cqfoe"));
        assertTrue(contacts.getBlacklist(false).isEmpty());
        // A temporary event listener records the sender of each new message and is removed once
        // the check is done.
        JXEventListner events = n -> told.add("new " + n.getData().getFrom());
        JXImManager.Message.getInstance().registerEventListener(events);
        foe.sendStanza(m);
        assertEquals("new cqfoe", poll(told));
        JXImManager.Message.getInstance().removeEventListener(events);
    }

    static TextMessage text(String to) {
        TextMessage m = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
        m.setContent("hi");
        m.setTo(to);
        m.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        m.setDirect(JXMessage.Direction.SEND);
        return m;
    }

    @Test
    public void sendingIsRefusedToStrangersAndByBlacklisters() throws Exception {
        JXImManager.Message.getInstance().sendMessage(text("cqstranger"));
        // cqstranger is not a contact and sending to strangers is off, so the send fails with code
        // 1319 and status FAILED.
        assertEquals("err 1319 FAILED", poll(told));

        XMPPTCPConnection foe = peer("cqfoe", true);
        // A privacy rule that denies messages from cqme, with order 1, becomes the foe's default
        // list, so the server blocks what cqme sends.
        PrivacyItem deny = new PrivacyItem(PrivacyItem.Type.jid, jid(ME), false, 1);
        deny.setFilterMessage(true);
        PrivacyListManager.getInstanceFor(foe).updatePrivacyList("block", Arrays.asList(deny));
        PrivacyListManager.getInstanceFor(foe).setDefaultListName("block");
        // Strangers are allowed here so the send gets past the stranger check and reaches the
        // foe's block, which gives 1317 with status REJECTED.
        JXImManager.Config.getInstance().setAllowSendToStrangers(true);
        JXImManager.Message.getInstance().sendMessage(text("cqfoe"));
        assertEquals("err 1317 REJECTED", poll(told));
    }

    @Test
    public void nicknames() throws Exception {
        // cqnick is not in manual mode, so Smack accepts the friend request without the test's
        // help.
        XMPPTCPConnection nick = peer("cqnick", false);
        VCard card = new VCard();
        card.setNickName("Nicky");
        VCardManager.getInstanceFor(nick).saveVCard(card);
        contacts.setCurrentUserNickname("Me Myself");
        assertEquals("Me Myself", contacts.getCurrentUserNickname());
        assertEquals("Nicky", contacts.getContactNickname("cqnick"));
        assertEquals("Nicky", JXEntityFactory.getInstance().getSession().getNickname("cqnick"));
        // A user with no vCard nickname gives null.
        assertNull(contacts.getContactNickname("cqstranger"));

        contacts.addFriend("cqnick");
        assertEquals("accepted cqnick", poll(told));
        eventually(() -> names(true).contains("cqnick"));
        // Every contact must have a null nickname except cqnick, whose nickname is "Nicky".
        for (JXContact c : contacts.asyncContactNickname()) {
            assertEquals(c.getUsername().equals("cqnick") ? "Nicky" : null, c.getNickname());
        }
    }
}
