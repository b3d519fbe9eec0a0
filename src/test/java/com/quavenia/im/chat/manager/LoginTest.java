package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.exception.JXException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ImCloud;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static ImCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
    }

    /** Logs in through the facade; returns 0 on success, else the error code. */
    static int login(String user, String password) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(-1);
        JXImManager.Login.getInstance().login(user, password, new JXLoginCallback() {
            public void onSuccess() { result.set(0); done.countDown(); }
            public void onError(int code, String reason) { result.set(code); done.countDown(); }
        });
        assertTrue("login answered", done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void createAccountAndLogin() throws Exception {
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), "t1#app");
        JXImManager.Login login = JXImManager.Login.getInstance();
        assertTrue(login.createAccountFromServer("alice1", "pw1"));
        try {
            login.createAccountFromServer("alice1", "pw1");
            fail("same name twice");
        } catch (JXException e) {
            assertEquals(1011, e.getErrorCode());
        }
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
}
