// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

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
    /** MUC rooms on groupchat., chatroom. and wkgroup. + domain. */
    final MucService muc = new MucService(this);
    /** Customer service: workgroups, queues, robots, played agents (and its REST state, McsRoutes). */
    public final WorkgroupService mcs = new WorkgroupService(this);
    final RestServer rest;
    /** What groups keep beyond their rooms, and their REST paths. */
    final GroupRoutes groups;
    /** Rosters, subscriptions, privacy lists, vCards and the user search. */
    final RosterService roster;
    /** One-time short token -> node name. */
    final Map<String, String> shortTokens = new ConcurrentHashMap<>();
    /** Node name -> nickname given at login by token or in its vCard (RosterService). */
    final Map<String, String> nicknames = new ConcurrentHashMap<>();
    public final List<JSONObject> bugReports = new CopyOnWriteArrayList<>();
    /** Uploaded files by download path; satisfaction survey by app key; ratings given (MessageRoutes). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> surveys = new ConcurrentHashMap<>();
    public final List<JSONObject> ratings = new CopyOnWriteArrayList<>();

    private ImCloud() throws IOException {
        try (InputStream in = ImCloud.class.getClassLoader().getResourceAsStream("jx-server.properties")) {
            config.load(in);
        }
        domain = config.getProperty("xmpp.domain");
        xmpp = new XmppServer(this, config.getProperty("xmpp.host"), Integer.parseInt(config.getProperty("xmpp.port")));
        rest = new RestServer(this, config.getProperty("rest.host"), Integer.parseInt(config.getProperty("rest.port")));
        AccountRoutes.register(this, rest);
        roster = new RosterService(this);
        MessageRoutes.register(this, rest);
        ChatroomRoutes.register(this, rest);
        McsRoutes.register(this, rest);
        groups = new GroupRoutes(this, rest);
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
            rest.close();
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

    /** A one-time token for loginWithShortToken. */
    public String issueShortToken(String node) {
        String token = UUID.randomUUID().toString().substring(0, 8);
        shortTokens.put(token, node);
        return token;
    }

    /** Node name a live token was issued for, or null. */
    String nodeOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Makes every token of that node invalid, as an expiry on the server would. */
    public void expireTokens(String node) {
        tokens.values().removeIf(node::equals);
    }

    public boolean checkToken(String username, String token) {
        return users.containsKey(username) && username.equals(tokens.get(token));
    }

    /** Whether that user has a bound session. */
    public boolean online(String username) {
        return sessions.values().stream().anyMatch(s -> username.equals(s.node));
    }

    /** Closes every socket of that user without a closing stream element. */
    public void dropConnections(String username) {
        for (ClientSession s : sessions.values()) {
            if (username.equals(s.node)) {
                s.close();
            }
        }
    }

    /** Nicks in the room (bare JID), in joining order; null when there is no such room. */
    public List<String> roomOccupants(String room) {
        return muc.occupants(room);
    }

    /** An open, persistent chatroom (room id@chatroom. + domain) that the chatroom list shows. */
    public void createChatroom(String id, String name) {
        ChatroomRoutes.create(this, id, name);
    }
}
