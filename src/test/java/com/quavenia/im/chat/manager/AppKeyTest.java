/*
 * Checks how an app key is split into tenant, app name and optional channel, which the config
 * singleton then exposes, and that init loads server settings from jx-server.properties on the
 * test classpath. Both tests act on the same JXImManager and JXConfigManager singletons.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppKeyTest {

    @Test
    public void keyWithChannelIsSplitAndBadKeyKeepsTheOldOne() {
        JXImManager im = JXImManager.getInstance();
        JXConfigManager config = JXConfigManager.getInstance();
        // The key is split at each '#': the first two parts stay together as the key "t1#app", and
        // the third part becomes the channel.
        im.setAppKey("t1#app#ch");
        assertEquals("t1#app", im.getAppKey());
        assertEquals("ch", config.getAppChannel());
        assertEquals("t1", config.getTenantId());
        assertEquals("app", config.getAppName());

        // A key with an empty app part is dropped without an exception, so every value from the
        // previous valid key stays in place.
        im.setAppKey("t1#");
        assertEquals("t1#app", im.getAppKey());
        assertEquals("ch", config.getAppChannel());
        assertEquals("t1", config.getTenantId());
    }

    @Test
    public void initLoadsServerSettingsAndKey() throws Exception {
        Properties p = new Properties();
        // The expected values come from the same properties file that init reads, so these asserts
        // still hold when the server settings change.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("jx-server.properties")) {
            p.load(in);
        }
        JXImManager.getInstance().init(RuntimeEnvironment.getApplication(), "t2#shop");

        assertEquals("t2#shop", JXImManager.getInstance().getAppKey());
        // The key has no third part, so the channel must be null rather than "ch" from an earlier
        // call.
        assertNull(JXConfigManager.getInstance().getAppChannel());
        assertEquals(p.getProperty("xmpp.domain"), JXConfigManager.domain);
        // The workgroup domain is always "wkgroup." followed by the domain.
        assertEquals("wkgroup." + p.getProperty("xmpp.domain"), JXConfigManager.workgroupDomain);
        assertEquals(p.getProperty("xmpp.host"), JXConfigManager.getInstance().getCurrentHost().ip);
        assertEquals(Integer.parseInt(p.getProperty("xmpp.port")), JXConfigManager.getInstance().getCurrentHost().port);
        assertEquals(p.getProperty("rest.protocol") + "://" + p.getProperty("rest.host") + ":" + p.getProperty("rest.port")
                + "/rest/sdk/android/version", JXImManager.getInstance().getCheckVersionUrl());
        assertTrue(JXLog.getCurrentDayFilepath().startsWith(
                JXApplication.getInstance().getContext().getFilesDir().getAbsolutePath() + "/log/"));
    }
}
