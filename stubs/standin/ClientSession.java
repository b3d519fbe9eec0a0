// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import org.w3c.dom.Element;

/**
 * One client connection, on its own thread: stream header, STARTTLS (required), SASL PLAIN against
 * the issued tokens, resource bind; after that every stanza goes to XmppServer.route.
 */
final class ClientSession implements Runnable {
    private static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";

    private final XmppServer server;
    private volatile Socket socket;
    private OutputStream out;
    private StanzaReader reader;
    private boolean secure;
    /** Node name authenticated by SASL. */
    volatile String node;
    /** Full JID, once a resource is bound. */
    volatile String jid;

    ClientSession(XmppServer server, Socket socket) throws IOException {
        this.server = server;
        use(socket);
    }

    private synchronized void use(Socket s) throws IOException {
        socket = s;
        out = s.getOutputStream();
        reader = new StanzaReader(s.getInputStream());
    }

    @Override
    public void run() {
        try {
            String item;
            while ((item = reader.next()) != null) {
                if (item.startsWith("<stream:stream")) {
                    openStream();
                } else if (item.startsWith("</")) {
                    send("</stream:stream>");
                    break;
                } else if (!item.startsWith("<?")) {
                    handle(Xml.parse(item));
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) {
                System.err.println("stand-in XMPP session " + jid + " failed: " + e);
            }
        } finally {
            if (jid != null && server.cloud.sessions.remove(jid, this)) {
                server.cloud.muc.sessionGone(jid);
            }
            close();
        }
    }

    private void openStream() {
        String features = !secure ? "<starttls xmlns='" + TLS_NS + "'><required/></starttls>"
                : node == null ? "<mechanisms xmlns='" + SASL_NS + "'><mechanism>PLAIN</mechanism></mechanisms>"
                : "<bind xmlns='" + BIND_NS + "'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
        send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                + UUID.randomUUID() + "' from='" + server.cloud.domain + "' version='1.0' xml:lang='en'>"
                + "<stream:features>" + features + "</stream:features>");
    }

    private void handle(Element element) throws IOException {
        String name = element.getLocalName();
        if (!secure) {
            if (!name.equals("starttls")) {
                // Before TLS is up, any element other than starttls ends the session by this
                // exception, and no stream error is sent. RFC 6120 instead has the server close
                // the stream with a policy-violation stream error.
                throw new IOException("STARTTLS required, got " + name);
            }
            send("<proceed xmlns='" + TLS_NS + "'/>");
            SSLSocket ssl = (SSLSocket) server.tls().getSocketFactory()
                    .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            use(ssl);
            secure = true;
        } else if (node == null) {
            if (!name.equals("auth")) {
                throw new IOException("SASL required, got " + name);
            }
            authenticate(element);
        } else if (jid == null) {
            bind(element);
        } else {
            server.route(this, element);
        }
    }

    /** PLAIN: authzid NUL authcid NUL password, where authcid is the node name and password a token issued for it. */
    private void authenticate(Element auth) {
        String[] plain = new String(Base64.getDecoder().decode(auth.getTextContent().trim()), StandardCharsets.UTF_8)
                .split("\0", -1);
        if ("PLAIN".equals(auth.getAttribute("mechanism")) && plain.length == 3
                && server.cloud.checkToken(plain[1], plain[2])) {
            node = plain[1];
            send("<success xmlns='" + SASL_NS + "'/>");
        } else {
            send("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure>");
        }
    }

    /** Binds the requested resource (or a random one); a session already on that full JID is closed. */
    private void bind(Element iq) throws IOException {
        Element bind = Xml.firstChild(iq);
        if (bind == null || !BIND_NS.equals(bind.getNamespaceURI())) {
            throw new IOException("resource binding required");
        }
        String resource = bind.getTextContent().trim();
        jid = node + "@" + server.cloud.domain + "/" + (resource.isEmpty() ? UUID.randomUUID().toString() : resource);
        ClientSession old = server.cloud.sessions.put(jid, this);
        if (old != null) {
            // The replaced session's socket is only closed. RFC 6120 has a server that ends the
            // older session on a resource clash send it a conflict stream error first.
            old.close();
        }
        send(XmppServer.replyHead(iq, "result") + "<bind xmlns='" + BIND_NS + "'><jid>" + Xml.esc(jid) + "</jid></bind></iq>");
    }

    synchronized void send(String xml) {
        try {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Closes the socket without a closing stream element. */
    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            System.err.println("stand-in XMPP close: " + e);
        }
    }
}
