/*
 * Plain holders for server endpoint settings: Host carries one address's domain, IP, protocol and
 * port as public fields, and Policy names the single way hosts are chosen.
 */
package com.quavenia.im.chat.common.config;

/**
 * Server endpoints of the IM cloud: a Host is one address, Policy how the SDK picks among hosts.
 */
public class Server {

    /** One endpoint; port 0 means "leave the port out of the URL". */
    public static class Host {
        public String domain;
        public String ip;
        public String protocol;
        public int port;
    }

    /** Only the fixed hosts that ConfigLoader reads from jx-server.properties are used. */
    public enum Policy {
        FIXED
    }
}
