// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Customer service: workgroups appKey_skill@workgroup.<domain> (queue, robot; wire form in the SDK's
 * WorkGroupManager) and their session rooms on wkgroup.<domain>, whose agents are played here. A
 * visitor let into the queue is invited at once into a new room and waits there; an agent taking him
 * enters it. Tests drive the agents, robots and limits through the public calls.
 */
public final class WorkgroupService {
    static final String NS = "http://jabber.org/protocol/workgroup";
    /** Destroy reason of a session closed for lack of answers. */
    public static final String TIMEOUT = "xTimeout20160815_v3dot2dot9";

    static final class Workgroup {
        final String jid;
        String displayName, robot, offlinePrompt;
        int queueLimit;
        /** Online agent -> nickname. */
        final Map<String, String> agents = new LinkedHashMap<>();
        /** Waiting visitor (full JID) -> his room. */
        final Map<String, String> queue = new LinkedHashMap<>();

        Workgroup(String jid) {
            this.jid = jid;
        }
    }

    /** A room's visitor and the agent serving it (null while waiting). */
    static final class Session {
        final String workgroup;
        String visitor, agent, userInfo;

        Session(String workgroup, String visitor) {
            this.workgroup = workgroup;
            this.visitor = visitor;
        }
    }

    private final ImCloud cloud;
    final Map<String, Workgroup> workgroups = new LinkedHashMap<>();
    /** By room JID. */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Message contents the agents got, by room JID. */
    private final Map<String, List<String>> agentGot = new ConcurrentHashMap<>();
    /** The agents' reactions, off the MUC service's lock. */
    private final ExecutorService agentDesk = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-agents");
        t.setDaemon(true);
        return t;
    });
    /** REST state (McsRoutes): by app key, by node. */
    public final Map<String, JSONObject> developerConfigs = new ConcurrentHashMap<>();
    public final Map<String, List<String>> quickQuestions = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> visitorInfo = new ConcurrentHashMap<>();
    final Map<String, List<JSONObject>> messageBoxes = new ConcurrentHashMap<>();

    WorkgroupService(ImCloud cloud) {
        this.cloud = cloud;
    }

    private String jid(String appKey, String skill) {
        return appKey + "_" + skill + "@workgroup." + cloud.domain;
    }

    private Workgroup get(String appKey, String skill) {
        return workgroups.get(jid(appKey, skill));
    }

    boolean handles(String to) {
        return to.substring(to.indexOf('@') + 1).startsWith("workgroup." + cloud.domain);
    }

    synchronized void route(ClientSession from, Element stanza) {
        String name = stanza.getLocalName(), type = stanza.getAttribute("type");
        Workgroup w = workgroups.get(XmppServer.bare(stanza.getAttribute("to")));
        Element child = Xml.firstChild(stanza);
        if (name.equals("message") && w != null && w.robot != null && childText(stanza, "body") != null) {
            robotAnswers(from, stanza, w);
        } else if (!name.equals("iq") || !(type.equals("get") || type.equals("set"))) {
            return;
        } else if (w == null || child == null || !NS.equals(child.getNamespaceURI())) {
            from.send(XmppServer.error(stanza, "cancel", w == null ? "item-not-found" : "service-unavailable"));
        } else if (child.getLocalName().equals("join-queue")) {
            joinQueue(from, stanza, child, w);
        } else if (child.getLocalName().equals("depart-queue") && w.queue.containsKey(from.jid)) {
            from.send(XmppServer.replyHead(stanza, "result") + "</iq>");
            sessions.remove(w.queue.remove(from.jid));
            positions(w);
        } else {
            from.send(XmppServer.error(stanza, "cancel", "item-not-found"));
        }
    }

    /** type 3 with a robot: robot service; no agent online: refused; else queued and invited. */
    private void joinQueue(ClientSession from, Element iq, Element join, Workgroup w) {
        if (join.getAttribute("type").equals("3") && w.robot != null) {
            from.send(XmppServer.replyHead(iq, "result") + "<robot xmlns='jx:mcs:robot'" + Xml.attr("username", w.jid + "/robot")
                    + Xml.attr("nickname", w.robot) + "/></iq>");
        } else if (w.agents.isEmpty()) {
            String ext = w.offlinePrompt != null ? "<offlineReception xmlns='jx:mcs:offlineReception'" + Xml.attr("prompt", w.offlinePrompt) + "/>"
                    : w.robot != null ? "<robot xmlns='jx:mcs:robot'/>" : "";
            from.send(XmppServer.replyHead(iq, "error") + "<error type='cancel'><service-unavailable xmlns='"
                    + XmppServer.STANZAS_NS + "'/>" + ext + "</error></iq>");
        } else if (!w.queue.containsKey(from.jid) && w.queueLimit > 0 && w.queue.size() >= w.queueLimit) {
            from.send(XmppServer.error(iq, "auth", "forbidden"));
        } else {
            from.send(XmppServer.replyHead(iq, "result") + "</iq>");
            String room = w.queue.get(from.jid);
            if (room == null) {
                room = UUID.randomUUID().toString().replace("-", "").substring(0, 16) + "@wkgroup." + cloud.domain;
                cloud.muc.open(room, w.jid);
                w.queue.put(from.jid, room);
                sessions.put(room, new Session(w.jid, from.jid));
                sessions.get(room).userInfo = childText(join, "userInfo");
            }
            invite(room, "");
            positions(w);
        }
    }

    private void invite(String room, String type) {
        Session s = sessions.get(room);
        send(s.visitor, "<message from='" + Xml.esc(room) + "' to='" + Xml.esc(s.visitor) + "'><x xmlns='" + MucService.MUC_NS
                + "#user'><invite from='" + Xml.esc(s.workgroup) + "'>" + (type.isEmpty() ? "" : "<reason>" + type + "</reason>")
                + "</invite></x></message>");
    }

    private void positions(Workgroup w) {
        int position = 1;
        for (String visitor : w.queue.keySet()) {
            send(visitor, "<message from='" + Xml.esc(w.jid) + "' to='" + Xml.esc(visitor) + "'><queue-status xmlns='" + NS
                    + "'><position>" + position++ + "</position></queue-status></message>");
        }
    }

    /** The visitor is out of the queue (taken or put out): he is told so with depart-queue. */
    private void leaveQueue(Workgroup w, String visitor) {
        w.queue.remove(visitor);
        send(visitor, "<message from='" + Xml.esc(w.jid) + "' to='" + Xml.esc(visitor) + "'><depart-queue xmlns='" + NS + "'/></message>");
        positions(w);
    }

    /** The robot answers a visitor's text in kind (receipt first, as for any chat message). */
    private void robotAnswers(ClientSession from, Element message, Workgroup w) {
        String id = message.getAttribute("id"), robot = message.getAttribute("to");
        from.send("<message to='" + Xml.esc(from.jid) + "' from='" + cloud.domain + "'><delivery-notification xmlns='jx:message:receipt'><id>"
                + Xml.esc(id) + "</id></delivery-notification></message>");
        try {
            String asked = new JSONObject(childText(message, "body")).getString("content");
            String answer = new JSONObject().put("msgType", 1).put("content", w.robot + ": " + asked)
                    .put("attributes", new JSONObject()).toString();
            from.send("<message type='chat' id='" + UUID.randomUUID() + "' from='" + Xml.esc(robot) + "' to='" + Xml.esc(from.jid)
                    + "'><body>" + Xml.esc(answer) + "</body><robot xmlns='jx:mcs:robot'/></message>");
        } catch (Exception e) {
            System.err.println("stand-in robot cannot read " + Xml.toXml(message) + ": " + e);
        }
    }

    /** What the room sends a played agent: contents are kept; a visitor ending the session (xEnd) is let go. */
    private void agentGets(String room, String agentNick, String xml) {
        try {
            Element stanza = Xml.parse(xml);
            String from = stanza.getAttribute("from"), body = childText(stanza, "body");
            String nick = from.substring(Math.min(from.length(), room.length() + 1));
            if (body != null && !nick.equals(agentNick)) {
                agentGot.computeIfAbsent(room, k -> new CopyOnWriteArrayList<>()).add(new JSONObject(body).getString("content"));
            } else if (stanza.getAttribute("type").equals("unavailable") && "xEnd".equals(childText(stanza, "status"))) {
                agentDesk.execute(() -> close(room, null));
            }
        } catch (Exception e) {
            System.err.println("stand-in agent cannot read " + xml + ": " + e);
        }
    }

    private static String childText(Element e, String name) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private void send(String fullJid, String xml) {
        ClientSession s = cloud.sessions.get(fullJid);
        if (s != null) {
            s.send(xml);
        }
    }

    /** Ends the session: the room is destroyed with the reason, or (reason null) the agent just leaves it. */
    private synchronized void close(String room, String reason) {
        Session s = sessions.remove(room);
        if (reason != null) {
            cloud.muc.destroy(room, reason);
        } else if (s != null && s.agent != null) {
            cloud.muc.leavePlayed(room, s.agent, "<status>xOut</status>");
        }
    }

    // ---- test-driving calls ----

    public synchronized void addWorkgroup(String appKey, String skill, String displayName) {
        Workgroup w = new Workgroup(jid(appKey, skill));
        w.displayName = displayName;
        workgroups.put(w.jid, w);
    }

    public synchronized void agentOnline(String appKey, String skill, String agent, String nickname) {
        get(appKey, skill).agents.put(agent, nickname);
    }

    /** The agent goes off line: he drops out of his rooms without a word (no status). */
    public synchronized void agentOffline(String appKey, String skill, String agent) {
        get(appKey, skill).agents.remove(agent);
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            if (agent.equals(e.getValue().agent)) {
                cloud.muc.leavePlayed(e.getKey(), agent, "");
            }
        }
    }

    /** A robot of that nickname serves the workgroup (null: none). */
    public synchronized void setRobot(String appKey, String skill, String nickname) {
        get(appKey, skill).robot = nickname;
    }

    /** Offline reception with that prompt when no agent is on line (null: none). */
    public synchronized void setOfflineReception(String appKey, String skill, String prompt) {
        get(appKey, skill).offlinePrompt = prompt;
    }

    public synchronized void setQueueLimit(String appKey, String skill, int limit) {
        get(appKey, skill).queueLimit = limit;
    }

    /** The agent takes the first visitor waiting: the visitor leaves the queue, the agent enters his room. Returns the room. */
    public synchronized String acceptNext(String appKey, String skill, String agent) {
        Workgroup w = get(appKey, skill);
        Map.Entry<String, String> next = w.queue.entrySet().iterator().next();
        String room = next.getValue();
        leaveQueue(w, next.getKey());
        sessions.get(room).agent = agent;
        String jid = agent + "@" + cloud.domain + "/desk";
        cloud.muc.played.put(jid, xml -> agentGets(room, agent, xml));
        cloud.muc.enterPlayed(room, agent, jid, w.agents.get(agent));
        return room;
    }

    /** The room's agent says the text to it. */
    public synchronized void agentSays(String room, String text) throws Exception {
        String body = new JSONObject().put("msgType", 1).put("content", text).put("attributes", new JSONObject()).toString();
        cloud.muc.sayPlayed(room, sessions.get(room).agent, "<message type='groupchat' id='" + UUID.randomUUID() + "'><body>"
                + Xml.esc(body) + "</body></message>");
    }

    /** The userInfo the visitor sent with his request for that room. */
    public synchronized String userInfo(String room) {
        return sessions.get(room).userInfo;
    }

    /** Contents the room's agent got. */
    public List<String> agentGot(String room) {
        return agentGot.getOrDefault(room, new ArrayList<>());
    }

    /** The latest session room of the visitor (node); null when he has none. */
    public synchronized String room(String visitorNode) {
        String room = null;
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            room = e.getValue().visitor.startsWith(visitorNode + "@") ? e.getKey() : room;
        }
        return room;
    }

    /** The server ends the session by destroying its room (timeout: with the timeout reason). */
    public void endSession(String room, boolean timeout) {
        close(room, timeout ? TIMEOUT : "session closed by the agent");
    }

    /** The server puts the visitor out of the workgroup's queue (or tells him so again). */
    public synchronized void endRequest(String appKey, String skill, String visitorNode) {
        for (String visitor : cloud.sessions.keySet()) {
            if (visitor.startsWith(visitorNode + "@")) {
                leaveQueue(get(appKey, skill), visitor);
            }
        }
    }

    /** After a reconnect the running session's room invites its visitor again, of type "recall". */
    public synchronized void recall(String room) {
        Session s = sessions.get(room);
        for (String visitor : cloud.sessions.keySet()) {
            if (XmppServer.bare(visitor).equals(XmppServer.bare(s.visitor))) {
                s.visitor = visitor;
                invite(room, "recall");
            }
        }
    }

    /** The robot tells the visitor it hands him to the queue (robot presence, action joinQueue). */
    public synchronized void robotToQueue(String appKey, String skill, String visitorNode) {
        for (String visitor : cloud.sessions.keySet()) {
            if (visitor.startsWith(visitorNode + "@")) {
                send(visitor, "<presence from='" + Xml.esc(jid(appKey, skill)) + "/robot' to='" + Xml.esc(visitor)
                        + "'><robot xmlns='jx:mcs:robot' action='joinQueue'/></presence>");
            }
        }
    }

    /** A message for the user's message box. */
    public void toMessageBox(String node, String from, String text) throws Exception {
        messageBoxes.computeIfAbsent(node, k -> new CopyOnWriteArrayList<>()).add(new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("from", from).put("time", System.currentTimeMillis()).put("read", false)
                .put("body", new JSONObject().put("msgType", 1).put("content", text).put("attributes", new JSONObject()).toString()));
    }
}
