// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

/**
 * The XMPP side (RFC 6120/6121, client-to-server only): accepts connections, one ClientSession thread
 * each, and routes the stanzas of bound sessions. IQs to the server go to the handler registered for
 * the (element, namespace) of their child; unknown ones get service-unavailable.
 */
final class XmppServer {
    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    final ImCloud cloud;
    private final KeyManager[] keyManagers;
    private final ServerSocket serverSocket = new ServerSocket();
    private final Map<String, IqHandler> iqHandlers = new ConcurrentHashMap<>();
    /** Bare JID -> chat messages kept while that user had no session. */
    private final Map<String, List<String>> kept = new HashMap<>();

    XmppServer(ImCloud cloud, String host, int port) throws IOException {
        this.cloud = cloud;
        keyManagers = keyManagers();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));
        addIqHandler("session", "urn:ietf:params:xml:ns:xmpp-session", (s, iq, child) -> "");
        addIqHandler("ping", "urn:xmpp:ping", (s, iq, child) -> "");
        Thread t = new Thread(this::acceptLoop, "standin-xmpp");
        t.setDaemon(true);
        t.start();
    }

    void addIqHandler(String element, String namespace, IqHandler handler) {
        iqHandlers.put(element + ' ' + namespace, handler);
    }

    /** The key pair from the PKCS12 store the build makes (system properties standin.keyStore / standin.keyStorePassword). */
    private static KeyManager[] keyManagers() throws IOException {
        char[] password = System.getProperty("standin.keyStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            return kmf.getKeyManagers();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * A TLS context made at each handshake from the providers installed then: under Robolectric a test
     * runs with Conscrypt first, and the JDK's own TLS then fails.
     */
    SSLContext tls() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(new ClientSession(this, socket), "standin-xmpp-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                System.err.println("stand-in XMPP server stopped: " + e);
            }
        }
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            System.err.println("stand-in XMPP server close: " + e);
        }
    }

    /**
     * A stanza from a bound session: stamped with its full JID, then an IQ to the server (or to a bare
     * JID, which the server answers for) is handled here; anything else goes to the sessions of its
     * to, a bare JID reaching every resource. Without to, a message or presence goes to the sender's
     * own resources. Nobody there: a chat message to a user of the cloud is kept for that user's next
     * available session (deliverKept), stamped urn:xmpp:timestamp with the time it was kept; any other
     * message and IQ get/set are answered with service-unavailable. The sender of a chat message that
     * was delivered or kept gets the server's receipt (jx:message:receipt).
     */
    void route(ClientSession from, Element stanza) {
        String name = stanza.getLocalName();
        String to = stanza.getAttribute("to");
        String type = stanza.getAttribute("type");
        stanza.setAttribute("from", from.jid);
        if (cloud.muc.handles(to)) {
            cloud.muc.route(from, stanza);
            return;
        }
        if (cloud.mcs.handles(to)) {
            cloud.mcs.route(from, stanza);
            return;
        }
        if (cloud.roster.intercept(from, stanza)) {
            return;
        }
        if (name.equals("iq") && to.indexOf('/') < 0) {
            if (type.equals("get") || type.equals("set")) {
                answerIq(from, stanza);
            }
            return;
        }
        String target = to.isEmpty() ? bare(from.jid) : to;
        List<ClientSession> targets = new ArrayList<>();
        for (ClientSession s : cloud.sessions.values()) {
            // A bare JID here reaches every session of the account whatever its presence priority,
            // whereas RFC 6121 never delivers a message sent to a bare JID to a resource with
            // negative priority.
            if (target.equals(s.jid) || target.equals(bare(s.jid))) {
                targets.add(s);
            }
        }
        String xml = Xml.toXml(stanza);
        boolean chat = name.equals("message") && type.equals("chat");
        if (targets.isEmpty()) {
            if (chat && cloud.users.containsKey(target.substring(0, Math.max(target.indexOf('@'), 0)))) {
                keep(bare(target), xml.substring(0, xml.lastIndexOf("</")) + "<ts xmlns='urn:xmpp:timestamp'>"
                        + System.currentTimeMillis() + "</ts></message>");
            } else {
                // A headline message with no session to receive it gets service-unavailable in
                // this stub, whereas RFC 6121 has the server silently drop headline messages that
                // cannot be delivered.
                if (!name.equals("presence") && !type.equals("error") && !type.equals("result")) {
                    from.send(error(stanza, "cancel", "service-unavailable"));
                }
                return;
            }
        }
        for (ClientSession s : targets) {
            s.send(xml);
        }
        if (chat && !stanza.getAttribute("id").isEmpty()) {
            from.send("<message to='" + Xml.esc(from.jid) + "' from='" + cloud.domain + "'><delivery-notification"
                    + " xmlns='jx:message:receipt'><id>" + Xml.esc(stanza.getAttribute("id")) + "</id></delivery-notification></message>");
        }
    }

    private synchronized void keep(String bareJid, String xml) {
        kept.computeIfAbsent(bareJid, k -> new ArrayList<>()).add(xml);
    }

    /** The messages kept for the session's user, in order; called at the session's first available presence. */
    synchronized void deliverKept(ClientSession s) {
        List<String> list = kept.remove(bare(s.jid));
        if (list != null) {
            list.forEach(s::send);
        }
    }

    private void answerIq(ClientSession from, Element iq) {
        Element child = Xml.firstChild(iq);
        IqHandler handler = child == null ? null : iqHandlers.get(child.getLocalName() + ' ' + child.getNamespaceURI());
        String result = handler == null ? null : handler.handle(from, iq, child);
        from.send(result == null ? error(iq, "cancel", "service-unavailable") : replyHead(iq, "result") + result + "</iq>");
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** Opening tag of a reply: the stanza's name and id, from and to swapped. */
    static String replyHead(Element stanza, String type) {
        return "<" + stanza.getLocalName() + " type='" + type + "'" + Xml.attr("id", stanza.getAttribute("id"))
                + Xml.attr("from", stanza.getAttribute("to")) + Xml.attr("to", stanza.getAttribute("from")) + ">";
    }

    static String error(Element stanza, String type, String condition) {
        return replyHead(stanza, "error") + "<error type='" + type + "'><" + condition + " xmlns='" + STANZAS_NS
                + "'/></error></" + stanza.getLocalName() + ">";
    }
}
