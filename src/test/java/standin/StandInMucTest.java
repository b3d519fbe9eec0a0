package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.XMPPError.Condition;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in's MUC service against plain Smack clients. */
@RunWith(RobolectricTestRunner.class)
public class StandInMucTest {
    private static final String ROOM = "mucroom@groupchat.localhost";
    private static ImCloud cloud;
    private final List<XMPPTCPConnection> links = new ArrayList<>();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        Arrays.asList("muca", "mucb", "mucc").forEach(u -> cloud.createUser(u, u));
    }

    private MultiUserChat room(String user) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(Integer.parseInt(cloud.config.getProperty("xmpp.port")))
                .setServiceName("localhost").setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setResource("phone").build());
        c.connect().login(user, cloud.issueToken(user));
        links.add(c);
        return MultiUserChatManager.getInstanceFor(c).getMultiUserChat(ROOM);
    }

    static String next(BlockingQueue<String> q) throws InterruptedException {
        return q.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void disconnect() {
        links.forEach(XMPPTCPConnection::disconnect);
    }

    @Test
    public void roomLifecycle() throws Exception {
        MultiUserChat a = room("muca"), b = room("mucb"), c = room("mucc");
        a.create("ann");
        Form form = a.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Lobby");
        a.sendConfigurationForm(form);
        MultiUserChatManager cm = MultiUserChatManager.getInstanceFor(links.get(2));
        assertEquals("Lobby", cm.getRoomInfo(ROOM).getName());
        BlockingQueue<String> seen = new LinkedBlockingQueue<>(), joined = new LinkedBlockingQueue<>();
        a.addParticipantListener(p -> joined.add(p.getFrom()));
        b.join("bob");
        assertEquals(ROOM + "/bob", next(joined));
        b.sendMessage("hello");
        assertEquals("hello", a.nextMessage(10000).getBody());
        assertEquals(ROOM + "/bob", b.nextMessage(10000).getFrom());
        cm.addInvitationListener((x, r, inviter, reason, pw, m) -> seen.add(inviter + " " + reason));
        a.addInvitationRejectionListener((invitee, reason) -> seen.add(invitee + " " + reason));
        a.invite("mucc@localhost", "come");
        assertEquals("muca@localhost/phone come", next(seen));
        cm.decline(ROOM, "muca@localhost/phone", "busy");
        assertEquals("mucc@localhost busy", next(seen));
        assertEquals(Condition.conflict, assertThrows(XMPPErrorException.class, () -> c.join("bob")).getXMPPError().getCondition());
        c.join("cat");
        b.addUserStatusListener(new DefaultUserStatusListener() {
            @Override
            public void kicked(String actor, String reason) {
                seen.add(actor + " " + reason);
            }
        });
        a.kickParticipant("bob", "spam");
        assertEquals("muca@localhost spam", next(seen));
        assertEquals(Arrays.asList("ann", "cat"), cloud.roomOccupants(ROOM));
        assertEquals(Condition.forbidden, assertThrows(XMPPErrorException.class, () -> c.destroy("", null)).getXMPPError().getCondition());
        PresenceListener gone = p -> Optional.ofNullable(MUCUser.from(p).getDestroy()).ifPresent(x -> seen.add(x.getReason()));
        c.addParticipantListener(gone);
        a.destroy("closing", null);
        assertEquals("closing", next(seen));
        assertNull(cloud.roomOccupants(ROOM));
        MultiUserChat d = cm.getMultiUserChat("muc2@chatroom.localhost");
        d.create("cat");
        d.addParticipantListener(gone);
        cloud.destroyRoom("muc2@chatroom.localhost", "expired");
        assertEquals("expired", next(seen));
    }
}
