/*
 * Exercises the JXImManager.Login facade under Robolectric against an ImCloud server that is
 * started once for the class. It covers account creation, then password, custom-id, token and
 * short-token logins, then the connection events that follow a dropped link. Before each test the
 * manager is initialised for app key "t1#app", and after each test it is logged out, so tests
 * share only the server. The static login helpers turn the asynchronous JXLoginCallback into a
 * blocking int result, and McsUserTest reuses them.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.exception.JXException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ImCloud;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Shared by every test and set once in startCloud; accounts made by one test stay on it for
     * the others.
     */
    static ImCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
    }

    @Before
    public void init() {
        // Runs before every test, so each one starts from a freshly initialised singleton under
        // the same app key.
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), "t1#app");
    }

    @After
    public void logout() {
        // Runs even when a test fails, so the next test's login never finds a session already
        // open.
        JXImManager.Login.getInstance().logout();
    }

    /**
     * Lets one helper drive any login variant of the facade through the same callback and wait.
     */
    interface LoginCall {
        void run(JXImManager.Login login, JXLoginCallback cb);
    }

    /** Logs in through the facade; returns 0 on success, else the error code. */
    static int login(LoginCall call) throws InterruptedException {
        // Whichever callback fires sets the result and then releases the latch, so the value read
        // after await is the callback's own.
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(-1);
        call.run(JXImManager.Login.getInstance(), new JXLoginCallback() {
            public void onSuccess() { result.set(0); done.countDown(); }
            public void onError(int code, String reason) { result.set(code); done.countDown(); }
        });
        // A callback that never comes fails the test after 30 s, so the initial -1 is never
        // returned.
        assertTrue("login answered", done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    static int login(String user, String password) throws InterruptedException {
        return login((l, cb) -> l.login(user, password, cb));
    }

    /** The stand-in drops the user's link; with auto login off the SDK stays disconnected. */
    static void dropLink(ImCloud cloud, String user) throws InterruptedException {
        JXImManager.Login.getInstance().setAutoLogin(false);
        cloud.dropConnections(user);
        while (JXImManager.Login.getInstance().isConnected()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void createAccountAndLogin() throws Exception {
        JXImManager.Login login = JXImManager.Login.getInstance();
        assertTrue(login.createAccountFromServer("alice1", "pw1"));
        // "alice1" already exists and "_bad" is refused, so both calls must throw, expecting 1011
        // and 1012 respectively; returning normally fails the test.
        for (String name : new String[] {"alice1", "_bad"}) {
            try {
                login.createAccountFromServer(name, "pw1");
                fail("account made for " + name);
            } catch (JXException e) {
                assertEquals(name.equals("alice1") ? 1011 : 1012, e.getErrorCode());
            }
        }
        // A wrong password must come back through onError as 1102 and must leave the facade logged
        // out.
        assertEquals(1102, login("alice1", "wrong"));
        assertFalse(login.isLogged());

        assertEquals(0, login("alice1", "pw1"));
        assertTrue(login.isLogged());
        assertTrue(login.isConnected());
        assertEquals("alice1", login.getLoginUsername());
        login.logout();
        assertFalse(login.isLogged());
        assertFalse(login.isConnected());
    }

    @Test
    public void customIdTokenAndShortTokenLogins() throws Exception {
        JXImManager.Login login = JXImManager.Login.getInstance();
        JXCustomerConfig customer = new JXCustomerConfig();
        customer.setCid("customer-42");
        JXImManager.Config.getInstance().setCustomerConfig(customer);
        // Two calls with the same customer config must return the same value, and that value
        // becomes the login username after loginByCustomId.
        String md5 = login.registerWithConfig();
        assertEquals(md5, login.registerWithConfig());
        assertEquals(0, login((l, cb) -> l.loginByCustomId("customer-42", cb)));
        assertEquals(md5, login.getLoginUsername());

        login.createAccountFromServer("bob1", "pw");
        // The token is checked before the real one is issued; tokens are issued for the server
        // node, which is app key, "_" and the user name.
        assertEquals(1102, login((l, cb) -> l.loginByToken("bob1", "forged", "Bob", cb)));
        String token = cloud.issueToken("t1#app_bob1");
        assertEquals(0, login((l, cb) -> l.loginByToken("bob1", token, "Bob", cb)));
        assertEquals("bob1", login.getLoginUsername());
        assertTrue(login.isConnected());

        String shortToken = cloud.issueShortToken("t1#app_bob1");
        assertEquals(0, login((l, cb) -> l.loginWithShortToken(shortToken, cb)));
        assertEquals("bob1", login.getLoginUsername());
        // The same short token is accepted once and refused with 1102 on a second use.
        assertEquals(1102, login((l, cb) -> l.loginWithShortToken(shortToken, cb)));
    }

    @Test
    public void droppedLinkComesBackAndLogoutTellsTheCallback() throws Exception {
        JXImManager.Login login = JXImManager.Login.getInstance();
        login.createAccountFromServer("carol1", "pw");
        // Collects listener callbacks in arrival order; poll returns null on timeout, which makes
        // the following assertEquals fail.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        JXConnectionListener listener = new JXConnectionListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnectioned(int code) { events.add("disconnected " + code); }
            public void onReconnecting() { events.add("reconnecting"); }
        };
        login.addConnectionListener(listener);
        try {
            assertEquals(0, login("carol1", "pw"));
            assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
            // With auto login off, the drop must give exactly one "disconnected 1001" and then
            // nothing until reconnect() is called.
            login.setAutoLogin(false);
            cloud.dropConnections("t1#app_carol1");
            assertEquals("disconnected 1001", events.poll(10, TimeUnit.SECONDS));
            assertFalse(login.isConnected());
            login.reconnect();
            assertEquals("reconnecting", events.poll(10, TimeUnit.SECONDS));
            assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
            assertTrue(login.isConnected());

            // Auto login back on: Smack's reconnect thread logs in again after its fixed 30 s delay.
            login.setAutoLogin(true);
            cloud.dropConnections("t1#app_carol1");
            assertEquals("disconnected 1001", events.poll(10, TimeUnit.SECONDS));
            // The 45 s poll leaves margin over the reconnect thread's 30 s delay.
            assertEquals("reconnecting", events.poll(45, TimeUnit.SECONDS));
            assertEquals("connected", events.poll(10, TimeUnit.SECONDS));

            CountDownLatch out = new CountDownLatch(1);
            login.logout(new JXLogoutCallback() {
                public void onSuccess() { out.countDown(); }
                public void onError(int code, String reason) { }
            });
            assertTrue(out.await(10, TimeUnit.SECONDS));
            assertFalse(login.isLogged());
            assertNull(login.getLoginUsername());
            // After logout no further event may arrive within 1 s, so logout neither reports a
            // disconnection nor starts a reconnect.
            assertNull(events.poll(1, TimeUnit.SECONDS));
        } finally {
            // The listener is removed in finally so the singleton does not keep calling it in
            // later tests.
            login.removeConnectionListener(listener);
        }
    }
}
