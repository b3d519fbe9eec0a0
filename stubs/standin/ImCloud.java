// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's one object: in-memory state shared by its servers, and the calls tests drive it with.
 * One per JVM; settings come from the class path resource jx-server.properties.
 */
public final class ImCloud {
    private static ImCloud instance;

    final Properties config = new Properties();
    final String domain;
    /** Node name -> password. */
    final Map<String, String> users = new ConcurrentHashMap<>();
    /** Token -> node name it was issued for. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Bound XMPP sessions by full JID. */
    final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
    final XmppServer xmpp;

    private ImCloud() throws IOException {
        try (InputStream in = ImCloud.class.getClassLoader().getResourceAsStream("jx-server.properties")) {
            config.load(in);
        }
        domain = config.getProperty("xmpp.domain");
        xmpp = new XmppServer(this, config.getProperty("xmpp.host"), Integer.parseInt(config.getProperty("xmpp.port")));
        // The REST and file side (an HttpServer on rest.port owned here) is added by a later task.
    }

    public static synchronized ImCloud start() throws IOException {
        if (instance == null) {
            instance = new ImCloud();
        }
        return instance;
    }

    public void stop() {
        synchronized (ImCloud.class) {
            xmpp.close();
            for (ClientSession s : sessions.values()) {
                s.close();
            }
            instance = null;
        }
    }

    public void createUser(String name, String password) {
        users.put(name, password);
    }

    public String issueToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    public boolean checkToken(String username, String token) {
        return users.containsKey(username) && username.equals(tokens.get(token));
    }

    /** Closes every socket of that user without a closing stream element. */
    public void dropConnections(String username) {
        for (ClientSession s : sessions.values()) {
            if (username.equals(s.node)) {
                s.close();
            }
        }
    }
}
