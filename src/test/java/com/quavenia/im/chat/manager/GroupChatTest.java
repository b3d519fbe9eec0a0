/*
 * Tests the SDK's group chats against ImCloud. gme is the SDK user, and gann and gbob are Smack
 * peers that are connected again before every test. On the SDK side one Listener covers group,
 * member and subject events, and together with the message callback and event listener it writes
 * space-joined strings into told. Each peer collects every message stanza in its own queue in
 * peerGot. Some setup steps go through REST on port 18080 with a per-user token, such as setting
 * approval or applying to join. expect() and notice() skip unrelated entries, so a test waits for
 * one named event instead of an exact stream.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.entity.JXRestGroupChat.SearchGroupChatResult;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.exception.JXException;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import standin.ImCloud;

/** Groups of the SDK user (gme); the other members (gann, gbob) are plain Smack connections. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    static final String APP = "t1#app", ME = "gme", MY_JID = APP + "_gme@localhost", MUC = "@groupchat.localhost";
    static ImCloud cloud;
    final JXImManager.GroupChat group = JXImManager.GroupChat.getInstance();
    /** What the SDK told ("kicked g gann", "ok id", "MESSAGE_NEW id"...). */
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    final Map<String, XMPPTCPConnection> peers = new HashMap<>();
    final Map<String, BlockingQueue<Message>> peerGot = new HashMap<>();
    final Listener listener = new Listener();
    /**
     * One object implements all three listener interfaces, so a single instance is registered
     * three times at login and removed three times at logout.
     */
    class Listener implements GroupEventListener, GroupMemberEventListener, GroupSubjectEventListener {
        public void onInvitation(String g, String inviter) { tell("invited", g, inviter); }
        public void onInvitationDeclined(String g, String invitee, String reason) { tell("declined", g, invitee, reason); }
        public void onKicked(String g, String op) { tell("kicked", g, op); }
        public void onBlacklisted(String g, String op) { tell("blacklisted", g, op); }
        public void onDisbanded(String g) { tell("disbanded", g); }
        public void onMemberInvited(String g, String u, String inviter) { tell("memberInvited", g, u, inviter); }
        public void onMemberLeft(String g, String u) { tell("left", g, u); }
        public void onMemberKicked(String g, String u, String op) { tell("memberKicked", g, u, op); }
        public void onMemberBlacklisted(String g, String u, String op) { tell("memberBlacklisted", g, u, op); }
        public void onNicknameChanged(String g, String u, String nick) { tell("nick", g, u, nick); }
        public void onSubjectChanged(String g, String s, String u) { tell("subject", g, s, u); }
    }
    final JXEventListner events = n -> tell(n.getEvent().name(), n.getData().getMessageId());

    /**
     * Joins the parts with single spaces, and a null part prints as "null".
     */
    void tell(String... what) {
        told.add(String.join(" ", what));
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        Arrays.asList(ME, "gann", "gbob").forEach(u -> cloud.createUser(APP + "_" + u, "pw"));
    }

    @Before
    public void login() throws Exception {
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), APP);
        assertEquals(0, LoginTest.login(ME, "pw"));
        group.addGroupEventListener(listener);
        group.addMemberEventListener(listener);
        group.addGroupSubjectEventListener(listener);
        JXImManager.Message.getInstance().registerEventListener(events);
        JXImManager.Message.getInstance().setMessageCallback(new JXMessageCallback() {
            public void onSuccess(JXMessage m) { tell("ok", m.getMessageId()); }
            public void onError(JXMessage m, int code, String reason) { tell("err", m.getMessageId(), "" + code); }
            public void onProgress(JXMessage m, long total, long progress) { }
        });
        for (String u : new String[] {"gann", "gbob"}) {
            XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("127.0.0.1").setPort(15222)
                    .setServiceName("localhost").setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
            c.connect().login(APP + "_" + u, cloud.issueToken(APP + "_" + u));
            BlockingQueue<Message> q = new LinkedBlockingQueue<>();
            // Messages arrive on Smack's own threads, and the blocking queue hands them to the
            // test thread.
            c.addAsyncStanzaListener(st -> q.add((Message) st), StanzaTypeFilter.MESSAGE);
            peers.put(u, c);
            peerGot.put(u, q);
        }
    }

    @After
    public void logout() {
        peers.values().forEach(XMPPTCPConnection::disconnect);
        group.removeGroupEventListener(listener);
        group.removeMemberEventListener(listener);
        group.removeGroupSubjectEventListener(listener);
        JXImManager.Message.getInstance().removeEventListener(events);
        // Switched back off because invitedRefuseAcceptQuitKickedAndDisbanded switches on
        // auto-join.
        JXImManager.Config.getInstance().setJoinGroupAutoByInvite(false);
        JXImManager.Login.getInstance().logout();
    }

    /** Waits until the SDK tells that, running the main looper meanwhile. */
    void expect(String what) throws InterruptedException {
        // Entries that don't match are taken off the queue and dropped. A test can therefore not
        // expect an event that arrived before the one it waits for now.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (what.equals(told.poll(20, TimeUnit.MILLISECONDS))) {
                return;
            }
        }
        fail("SDK did not tell " + what);
    }

    /** Waits until the peer gets a notice of that kind about that user (others are passed over). */
    void notice(String peer, String kind, String user) throws Exception {
        // Each poll waits up to 20 s, and the loop ends once a poll returns nothing. A notice
        // matches when it has a "ts" element in the namespace "urn:xmpp:" plus kind and its JSON
        // "user" equals the user after stripping, e.g. "t1#app_gann@localhost" gives "gann".
        // optString gives "" when "user" is missing, so passing "" matches such notices.
        for (Message m; (m = peerGot.get(peer).poll(20, TimeUnit.SECONDS)) != null; ) {
            if (m.getExtension("ts", "urn:xmpp:" + kind) != null
                    && user.equals(new JSONObject(m.getBody()).optString("user").replace(APP + "_", "").replace("@localhost", ""))) {
                return;
            }
        }
        throw new AssertionError(peer + " got no " + kind + " about " + user);
    }

    static Message heardBy(MultiUserChat room, String id) throws Exception {
        // Skips other room messages, and each nextMessage call waits up to 20 s.
        for (Message m; (m = room.nextMessage(20000)) != null; ) {
            if (id.equals(m.getStanzaId())) {
                return m;
            }
        }
        throw new AssertionError("not heard: " + id);
    }

    static Message peerText(MultiUserChat room, String content) throws Exception {
        Message m = room.createMessage();
        // content is placed into the JSON as it is, so it must not contain quotes or backslashes.
        m.setBody("{\"msgType\":1,\"content\":\"" + content + "\"}");
        room.sendMessage(m);
        return m;
    }

    MultiUserChat room(String peer, String groupId) {
        return MultiUserChatManager.getInstanceFor(peers.get(peer)).getMultiUserChat(groupId + MUC);
    }

    /** A new group the peer owns. */
    MultiUserChat peerGroup(String owner, boolean isPublic, boolean needApproval) throws Exception {
        // A random 8-character suffix keeps group ids apart between tests and runs.
        String groupId = "p" + UUID.randomUUID().toString().substring(0, 8);
        MultiUserChat m = room(owner, groupId);
        m.create(APP + "_" + owner);
        Form f = m.getConfigurationForm().createAnswerForm();
        f.setAnswer("muc#roomconfig_publicroom", isPublic);
        f.setAnswer("muc#roomconfig_membersonly", true);
        m.sendConfigurationForm(f);
        // needApproval is not part of the room form, so it is set through REST, which must report
        // code 200.
        assertEquals(200, rest(owner, "POST", groupId, "{\"needApproval\":" + needApproval + "}"));
        return m;
    }

    static String id(MultiUserChat room) {
        return room.getRoom().replace(MUC, "");
    }

    static int rest(String user, String method, String path, String body) throws Exception {
        // Returns the "code" field of the JSON reply rather than the HTTP status. getInputStream
        // throws on HTTP error statuses, so a code such as 403 must come with a successful HTTP
        // reply.
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:18080/rest/t1/app/groups/" + path).openConnection();
        h.setRequestMethod(method);
        h.setRequestProperty("X-Token", cloud.issueToken(APP + "_" + user));
        h.setDoOutput(true);
        // A body is always written, "{}" when there is nothing to send, because output is enabled
        // for every method.
        h.getOutputStream().write(body.getBytes());
        return new JSONObject(new String(h.getInputStream().readAllBytes())).getInt("code");
    }

    TextMessage send(String groupId, String content) {
        TextMessage m = MessageTest.text(groupId, content);
        m.setChatType(JXMessage.ChatType.GROUP_CHAT);
        JXImManager.Message.getInstance().sendMessage(m);
        return m;
    }

    static List<String> names(List<? extends Object> list) {
        List<String> names = new ArrayList<>();
        // Members give their user name, groups their id and search results their group id. Any
        // other element type fails the cast.
        list.forEach(o -> names.add(o instanceof JXMember ? ((JXMember) o).getUsername() : o instanceof JXGroupChat
                ? ((JXGroupChat) o).getId() : ((SearchGroupChatResult) o).getGroupId()));
        return names;
    }

    @Test
    public void createInviteTalkAndRename() throws Exception {
        // Creating a group sends gann an xInvite notice whose user is gann herself.
        String g = group.createPrivateGroupChat("Team", "our team", Arrays.asList("gann"), false, false, 1);
        notice("gann", "xInvite", "gann");
        MultiUserChat ann = room("gann", g);
        ann.join(APP + "_gann");
        JXGroupChat details = group.getGroupChatDetails(g, false, true);
        assertEquals(Arrays.asList("Team", "our team", ME, false),
                Arrays.asList(details.getSubject(), details.getDescription(), details.getOwner(), details.isPublic()));
        // The member list puts the owner first.
        assertEquals(Arrays.asList(ME, "gann"), names(group.getGroupChatMembers(g, true)));
        assertEquals("member", group.getMember(g, "gann").getRole());
        assertTrue(names(group.getGroupChatList(false)).contains(g));

        TextMessage sent = send(g, "hi team");
        assertEquals("hi team", new JSONObject(heardBy(ann, sent.getMessageId()).getBody()).getString("content"));
        expect("ok " + sent.getMessageId());
        expect("MESSAGE_NEW " + peerText(ann, "hi gme").getStanzaId());

        group.invite(g, Arrays.asList("gbob"));
        notice("gbob", "xInvite", "gbob");
        expect("memberInvited " + g + " gbob " + ME);
        // gbob declines through MUC, the SDK reports the reason, and gbob is not added to the
        // members.
        MultiUserChatManager.getInstanceFor(peers.get("gbob")).decline(g + MUC, MY_JID, "busy");
        expect("declined " + g + " gbob busy");
        assertEquals(Arrays.asList(ME, "gann"), names(group.getGroupChatMembers(g, false)));

        group.setSubject(g, "Team A");
        expect("subject " + g + " Team A " + ME);
        ann.changeSubject("Team B");
        expect("subject " + g + " Team B gann");
        // A subject set by a peer reaches both the server details and the local conversation.
        assertEquals("Team B", group.getGroupChatDetails(g, true, false).getSubject());
        assertEquals("Team B", JXImManager.Conversation.getInstance().getConversation(g, JXMessage.ChatType.GROUP_CHAT).getSubject());

        // dropLink cuts the SDK user's link, so the resend fails with 1001. Auto-login is then
        // switched on.
        LoginTest.dropLink(cloud, APP + "_" + ME);
        JXImManager.Message.getInstance().resendMessage(sent);
        expect("err " + sent.getMessageId() + " 1001");
        JXImManager.Login.getInstance().setAutoLogin(true);
    }

    @Test
    public void publicGroupsSearchJoinAndApplications() throws Exception {
        // A random tag makes the searches match only the groups this test creates.
        String tag = UUID.randomUUID().toString();
        String open = group.createPublicGroupChat("Open club " + tag, "d", null, false, false, 1);
        String closed = group.createPublicGroupChat("Closed club " + tag, "d", null, true, false, 1);
        List<SearchGroupChatResult> hits = group.queryPublicGroupChatList("CLUB " + tag, 0, 10);
        // The search ignores case and returns hits in creation order with their needApproval
        // flags.
        assertEquals(Arrays.asList(open, closed), names(hits));
        assertEquals(Arrays.asList(false, true), Arrays.asList(hits.get(0).isNeedApproval(), hits.get(1).isNeedApproval()));
        assertEquals(Arrays.asList(closed), names(group.queryPublicGroupChatList("club " + tag, 1, 10)));

        // A direct REST join to a group that needs approval is refused with 403, while
        // applications are accepted.
        assertEquals(403, rest("gann", "POST", closed + "/join", "{}"));
        assertEquals(200, rest("gann", "POST", closed + "/applications", "{\"reason\":\"me too\"}"));
        assertEquals(200, rest("gbob", "POST", closed + "/applications", "{}"));
        // Accepting gann sends her an invite notice, and refusing gbob keeps him out of the
        // members.
        group.acceptApplication(closed, "gann");
        notice("gann", "xInvite", "gann");
        group.refuseApplication(closed, "gbob", "full");
        assertEquals(Arrays.asList(ME, "gann"), names(group.getGroupChatMembers(closed, false)));

        String theirs = id(peerGroup("gann", true, false)), strict = id(peerGroup("gann", true, true));
        group.join(theirs);
        assertTrue(cloud.roomOccupants(theirs + MUC).contains(APP + "_" + ME));
        // Joining a peer's group that needs approval throws with code 1005, so the SDK applies
        // instead.
        assertEquals(1005, assertThrows(JXException.class, () -> group.join(strict)).getErrorCode());
        group.applyJoin(strict, "let me in");
        // The owner accepts the application through REST. The SDK receives this as an invitation
        // from gann and joins by accepting it.
        assertEquals(200, rest("gann", "PUT", strict + "/applications/" + ME, "{\"accept\":true}"));
        expect("invited " + strict + " gann");
        group.acceptInvatation(strict);
        assertTrue(cloud.roomOccupants(strict + MUC).contains(APP + "_" + ME));
    }

    @Test
    public void nicknamePolicyKickBlacklistAndDisband() throws Exception {
        String g = group.createPrivateGroupChat("Crew", "", Arrays.asList("gann", "gbob"), false, false, 1);
        notice("gann", "xInvite", "gann");
        notice("gbob", "xInvite", "gbob");
        room("gann", g).join(APP + "_gann");
        MultiUserChat bob = room("gbob", g);
        bob.join(APP + "_gbob");
        group.setNickname(g, "boss");
        expect("nick " + g + " " + ME + " boss");
        group.setMessagePolicy(g, null, JXImManager.GroupChat.MESSAGE_POLICY_NOTREC);
        assertEquals(3, group.getGroupChatDetails(g, false, true).getMembers().get(0).getMessagePolicy());
        // bob's "psst" is sent while the policy is NOTREC. The list check below shows the SDK did
        // not store it.
        heardBy(bob, peerText(bob, "psst").getStanzaId());
        group.setMessagePolicy(g, null, JXImManager.GroupChat.MESSAGE_POLICY_RECANDTIPS);
        Message heard = peerText(bob, "hello");
        expect("MESSAGE_NEW " + heard.getStanzaId());
        List<JXMessage> got = JXImManager.Conversation.getInstance().getConversation(g, JXMessage.ChatType.GROUP_CHAT).getMessageList();
        // Only the message sent after RECANDTIPS is in the conversation.
        assertEquals(Arrays.asList(heard.getStanzaId()), Arrays.asList(got.stream().map(JXMessage::getMessageId).toArray()));

        group.kickOut(g, "gann");
        expect("memberKicked " + g + " gann " + ME);
        group.addToBlacklist(g, "gbob");
        expect("memberBlacklisted " + g + " gbob " + ME);
        assertEquals(Arrays.asList("gbob"), names(group.getBlacklist(g, true)));
        assertEquals(Arrays.asList("gbob"), names(group.getBlacklist(g, false)));
        group.removeBlacklist(g, "gbob");
        assertEquals(0, group.getBlacklist(g, true).size());
        assertEquals(0, group.getBlacklist(g, false).size());
        group.invite(g, Arrays.asList("gbob"));
        notice("gbob", "xInvite", "gbob");
        group.disband(g);
        // The disband notice has no user, so "" matches it. Afterwards the cloud has no room left.
        notice("gbob", "xDestory", "");
        assertNull(cloud.roomOccupants(g + MUC));
    }

    @Test
    public void invitedRefuseAcceptQuitKickedAndDisbanded() throws Exception {
        MultiUserChat ann = peerGroup("gann", false, false);
        String g = id(ann);
        ann.invite(MY_JID, null);
        expect("invited " + g + " gann");
        group.refuseInvatation(g, "gann", "busy");
        Message m;
        // Loops until gann receives a MUC user extension that holds a decline.
        while (MUCUser.from(m = peerGot.get("gann").poll(20, TimeUnit.SECONDS)) == null || MUCUser.from(m).getDecline() == null) {
        }
        assertEquals("busy", MUCUser.from(m).getDecline().getReason());
        assertFalse(names(group.getGroupChatList(false)).contains(g));

        ann.invite(MY_JID, null);
        expect("invited " + g + " gann");
        group.acceptInvatation(g);
        assertTrue(cloud.roomOccupants(g + MUC).contains(APP + "_" + ME));
        expect("ok " + send(g, "bye soon").getMessageId());
        group.quit(g);
        notice("gann", "xLeave", ME);
        // After quit, sending to the group fails with 1320.
        expect("err " + send(g, "still here?").getMessageId() + " 1320");

        JXImManager.Config.getInstance().setJoinGroupAutoByInvite(true);
        ann.invite(MY_JID, null);
        // With auto-join on, the invite alone makes the SDK user an occupant, which must happen
        // within 20 s.
        for (long end = System.currentTimeMillis() + 20000; !cloud.roomOccupants(g + MUC).contains(APP + "_" + ME); ) {
            assertTrue("joined at once", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The peer's MUC actions reach the SDK as separate events: revoking membership as kicked,
        // a ban as blacklisted and destroying the room as disbanded.
        ann.revokeMembership(MY_JID);
        expect("kicked " + g + " gann");
        ann.banUser(MY_JID, null);
        expect("blacklisted " + g + " gann");
        ann.grantMembership(MY_JID);
        ann.destroy("done", null);
        expect("disbanded " + g);
    }
}
