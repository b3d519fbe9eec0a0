/*
 * Tests the setup calls of JXImManager: how the app key is chosen between init's argument and the
 * manifest metadata, the channel number, debug logging, and bug reports that depend on the tenant
 * and the network. Each test calls init itself, and the cloud, started once per class, receives
 * the reports. The singletons keep state across tests, so the last test sets the key back to
 * "t1#app".
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.util.log.JXLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ImCloud;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    static ImCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = ImCloud.start();
    }

    @Test
    public void manifestKeyWhenNoneSetAndChannelNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // The test expects init(app, null) to take the key from this entry and keep only
        // "t3#meta".
        meta.putString("JX_APPKEY", "t3#meta#m1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // As in a fresh process: no key set yet.
        Field instance = JXConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        JXImManager im = JXImManager.getInstance();
        im.init(app, null);
        assertEquals("t3#meta", im.getAppKey());
        // A later null or empty key keeps the key set before, so "t1#app" survives init(app, "").
        im.init(app, "t1#app");
        im.init(app, "");
        assertEquals("t1#app", im.getAppKey());

        im.setChannelNumber("c9");
        assertEquals("c9", JXConfigManager.getInstance().getAppChannel());
    }

    @Test
    public void debugLinesOnlyInDebugMode() throws Exception {
        JXImManager im = JXImManager.getInstance();
        im.init(RuntimeEnvironment.getApplication(), "t1#app");
        im.setDebugMode(false);
        JXLog.d(JXLog.Module.config, "setuptest", "debug", "line-while-off");
        im.setDebugMode(true);
        JXLog.d(JXLog.Module.config, "setuptest", "debug", "line-while-on");
        im.setDebugMode(false);
        // Reads today's log file. Only the line logged while debug mode was on may appear.
        String log = new String(Files.readAllBytes(Paths.get(JXLog.getCurrentDayFilepath())));
        assertFalse(log.contains("line-while-off"));
        assertTrue(log.contains("line-while-on"));
    }

    /** Waits for a callback posted to the main looper; returns 0 on success, else the error code. */
    static int report(String title, boolean isSendLog) throws InterruptedException {
        // -1 means the callback hasn't run yet. The loop idles the main looper up to 300 times at
        // 50 ms intervals, about 15 s.
        AtomicInteger result = new AtomicInteger(-1);
        JXImManager.getInstance().reportBugs(title, "steps", isSendLog, new JXCallback() {
            public void onSuccess() { result.set(0); }
            public void onError(int code, String reason) { result.set(code); }
        });
        for (int i = 0; i < 300 && result.get() == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    @Test
    public void reportBugsOnlyForTheDemoTenantWithNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JXImManager.getInstance().init(app, "t1#app");
        // Any key other than "jiaxin#mcs" is refused with 9999.
        assertEquals(9999, report("other tenant", false));

        JXImManager.getInstance().init(app, "jiaxin#mcs");
        for (boolean isSendLog : new boolean[] {false, true}) {
            assertEquals(0, report("crash " + isSendLog, isSendLog));
            // The report must reach the cloud with its title and the sending app key, both with
            // and without the log.
            assertTrue(cloud.bugReports.stream().anyMatch(r ->
                    ("crash " + isSendLog).equals(r.optString("title")) && "jiaxin#mcs".equals(r.optString("appKey"))));
        }

        // With no active network, the report fails with 1001.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(1001, report("offline", false));
        JXImManager.getInstance().init(app, "t1#app");
    }
}
