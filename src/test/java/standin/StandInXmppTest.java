package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in's XMPP server against a plain Smack 4.1.9 client. */
@RunWith(RobolectricTestRunner.class)
public class StandInXmppTest {
    private static ImCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
        cloud.createUser("alice", "a");
        cloud.createUser("bob", "b");
    }

    private static XMPPTCPConnection connect() throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(Integer.parseInt(cloud.config.getProperty("xmpp.port")))
                .setServiceName("localhost").setSecurityMode(SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setResource("phone").build());
        c.connect();
        return c;
    }

    private static XMPPTCPConnection login(String user) throws Exception {
        XMPPTCPConnection c = connect();
        c.login(user, cloud.issueToken(user));
        return c;
    }

    @Test
    public void messageReachesTheOtherUser() throws Exception {
        XMPPTCPConnection alice = login("alice");
        XMPPTCPConnection bob = login("bob");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>(), aliceGot = new LinkedBlockingQueue<>();
        bob.addAsyncStanzaListener(s -> bobGot.add((Message) s), StanzaTypeFilter.MESSAGE);
        alice.addAsyncStanzaListener(s -> aliceGot.add((Message) s), StanzaTypeFilter.MESSAGE);

        alice.sendStanza(new Message("bob@localhost", "hi <b> & 'c'"));
        Message got = bobGot.poll(10, TimeUnit.SECONDS);
        assertEquals("hi <b> & 'c'", got.getBody());
        assertEquals("alice@localhost/phone", got.getFrom());

        alice.sendStanza(new Message("carol@localhost", "anyone?"));
        Message bounce = aliceGot.poll(10, TimeUnit.SECONDS);
        assertEquals(Message.Type.error, bounce.getType());
        assertEquals(XMPPError.Condition.service_unavailable, bounce.getError().getCondition());
        alice.disconnect();
        bob.disconnect();
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        XMPPTCPConnection c = connect();
        try {
            c.login("alice", "not-a-token");
            throw new AssertionError("wrong token taken");
        } catch (SASLErrorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not-authorized"));
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void dropConnectionsClosesTheClient() throws Exception {
        XMPPTCPConnection alice = login("alice");
        CountDownLatch closed = new CountDownLatch(1);
        alice.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                closed.countDown();
            }
        });
        cloud.dropConnections("alice");
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }
}
