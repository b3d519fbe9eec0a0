/*
 * Reads the properties resource on each load call and pushes the domain and two hosts into
 * JXConfigManager, with host building each Server.Host from its prefixed keys. JXApplication.init
 * calls load before it sets the app key.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the server settings from the class-path resource jx-server.properties (keys xmpp.host,
 * xmpp.port, xmpp.domain, rest.host, rest.port, rest.protocol) into JXConfigManager.
 */
public class ConfigLoader extends ClientConfig {
    private static final String RESOURCE = "jx-server.properties";
    private static final ConfigLoader instance = new ConfigLoader();

    private ConfigLoader() {
    }

    public static ConfigLoader getInstance() {
        return instance;
    }

    /** Sets the XMPP domain, the XMPP host (current host) and the REST host; a failure is logged and changes nothing. */
    public void load() {
        // try-with-resources closes the stream. A missing resource gives null and is logged on its
        // own, so the message says not found.
        try (InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                JXLog.e(JXLog.Module.config, "configloader", "load", RESOURCE + " not found on the class path");
                return;
            }
            Properties p = new Properties();
            p.load(in);
            // A missing key makes getProperty return null, so trim throws; the catch below logs
            // it.
            String domain = p.getProperty("xmpp.domain").trim();
            // Both hosts are built before any setter runs. If rest.port is "abc", parseInt fails
            // before setDomain, and every earlier value stays in place.
            Server.Host xmpp = host(p, "xmpp", domain);
            Server.Host rest = host(p, "rest", domain);
            JXConfigManager.setDomain(domain);
            JXConfigManager.getInstance().setCurrentHost(xmpp);
            JXConfigManager.getInstance().setRestHost(rest);
            JXLog.d(JXLog.Module.config, "configloader", "load", "xmpp " + xmpp.ip + ":" + xmpp.port + " (" + domain
                    + "), rest " + rest.protocol + "://" + rest.ip + ":" + rest.port);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "configloader", "load", "cannot read " + RESOURCE, e);
        }
    }

    /**
     * Both hosts share the domain. Host and port are trimmed, but protocol is kept as written and
     * is null when its key is absent.
     */
    private static Server.Host host(Properties p, String prefix, String domain) {
        Server.Host host = new Server.Host();
        host.domain = domain;
        host.ip = p.getProperty(prefix + ".host").trim();
        host.port = Integer.parseInt(p.getProperty(prefix + ".port").trim());
        host.protocol = p.getProperty(prefix + ".protocol");
        return host;
    }
}
