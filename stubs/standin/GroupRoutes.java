// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups: rooms on groupchat. + domain (MucService), made members-only by their creators, plus what MUC
 * does not keep: the creation settings (needApproval), applications, each member's nickname and message
 * policy (3: no group messages). REST paths as the SDK's JXUri names them. Group messages reach the
 * members outside the room too. Notices go to every member and the one concerned: groupchat messages
 * from the room, body {"user", "actor", "nickname"} (bare JIDs), ts/urn:xmpp:xInvite, xLeave, xDestory,
 * xKick, xOutCast or xNickname; an accepted application is told as the owner's invitation.
 */
final class GroupRoutes {
    private static final String PUBLIC = "muc#roomconfig_publicroom";

    private final ImCloud cloud;
    private final Map<String, JSONObject> settings = new HashMap<>();
    /** Room JID -> applicant bare JID -> reason. */
    private final Map<String, Map<String, String>> applications = new HashMap<>();
    /** By room JID + " " + member bare JID. */
    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, Integer> policies = new HashMap<>();

    GroupRoutes(ImCloud cloud, RestServer rest) {
        this.cloud = cloud;
        String group = RestServer.APP + "/groups/([^/]+)";
        rest.route("GET", RestServer.APP + "/groups", true, locked(this::search));
        rest.route("GET", RestServer.APP + "/mygroups", true, locked(r -> {
            JSONArray list = new JSONArray();
            for (MucService.Room room : cloud.muc.rooms.values()) {
                if (isGroup(room) && isMember(room, jid(r.node))) {
                    list.put(summary(room, r.appKey()));
                }
            }
            return RestServer.code(200, "ok").put("groups", list);
        }));
        rest.route("POST", group, true, locked(r -> {
            MucService.Room room = room(r);
            if (room == null || !room.affiliation(jid(r.node)).equals("owner")) {
                return RestServer.code(403, "not the owner");
            }
            settings.put(room.jid, r.json());
            policies.put(room.jid + " " + jid(r.node), r.json().optInt("messagePolicy", 1));
            return RestServer.code(200, "ok");
        }));
        rest.route("GET", group, true, locked(r -> {
            MucService.Room room = room(r);
            if (room == null || !room.flag(PUBLIC) && !isMember(room, jid(r.node))) {
                return RestServer.code(404, "no such group");
            }
            JSONArray members = new JSONArray();
            for (String jid : members(room)) {
                String key = room.jid + " " + jid;
                members.put(new JSONObject().put("username", username(jid, r.appKey())).put("nickname", nicknames.get(key))
                        .put("role", room.affiliation(jid)).put("messagePolicy", policies.getOrDefault(key, 1)));
            }
            return summary(room, r.appKey()).put("members", members).put("code", 200);
        }));
        rest.route("POST", group + "/join", true, locked(r -> {
            MucService.Room room = room(r);
            String me = jid(r.node);
            if (room == null || !room.flag(PUBLIC) || room.affiliation(me).equals("outcast")) {
                return RestServer.code(403, "not open to you");
            } else if (!isMember(room, me) && settings(room).optBoolean("needApproval")) {
                return RestServer.code(403, "approval required");
            }
            room.affiliations.putIfAbsent(me, "member");
            return RestServer.code(200, "ok");
        }));
        rest.route("POST", group + "/applications", true, locked(r -> {
            MucService.Room room = room(r);
            if (room == null || !room.flag(PUBLIC) || !room.affiliation(jid(r.node)).equals("none")) {
                return RestServer.code(403, "cannot apply");
            }
            applications.computeIfAbsent(room.jid, k -> new HashMap<>()).put(jid(r.node), r.json().optString("reason"));
            return RestServer.code(200, "ok");
        }));
        rest.route("PUT", group + "/applications/([^/]+)", true, locked(r -> {
            MucService.Room room = room(r);
            String applicant = jid(r.appKey() + "_" + r.path.group(4));
            if (room == null || !Set.of("owner", "admin").contains(room.affiliation(jid(r.node)))) {
                return RestServer.code(403, "not an owner");
            } else if (applications.getOrDefault(room.jid, new HashMap<>()).remove(applicant) == null) {
                return RestServer.code(404, "no such application");
            } else if (r.json().optBoolean("accept")) {
                room.affiliations.put(applicant, "member");
                notice(room, "xInvite", applicant, jid(r.node), null);
            }
            return RestServer.code(200, "ok");
        }));
        rest.route("PUT", group + "/members/me", true, locked(r -> {
            MucService.Room room = room(r);
            String me = jid(r.node);
            JSONObject body = r.json();
            if (room == null || !isMember(room, me)) {
                return RestServer.code(403, "not a member");
            }
            if (body.has("messagePolicy")) {
                policies.put(room.jid + " " + me, body.getInt("messagePolicy"));
            }
            if (body.has("nickname")) {
                nicknames.put(room.jid + " " + me, body.getString("nickname"));
                notice(room, "xNickname", me, null, body.getString("nickname"));
            }
            return RestServer.code(200, "ok");
        }));
        rest.route("DELETE", group + "/members/me", true, locked(r -> {
            MucService.Room room = room(r);
            String me = jid(r.node);
            if (room == null || !isMember(room, me) || room.affiliation(me).equals("owner")) {
                return RestServer.code(403, "cannot quit");
            }
            room.affiliations.remove(me);
            notice(room, "xLeave", me, null, null);
            return RestServer.code(200, "ok");
        }));
    }

    /** GET ?keyword=&start=&size=: the app's public groups (by their owner) whose subject has the keyword. */
    private Object search(RestServer.Request r) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String pair : (r.query == null ? "" : r.query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<JSONObject> hits = new ArrayList<>();
        for (MucService.Room room : cloud.muc.rooms.values()) {
            JSONObject g = isGroup(room) && room.flag(PUBLIC) ? summary(room, r.appKey()) : null;
            if (g != null && g.has("owner") && g.getString("subject").toLowerCase(Locale.ROOT).contains(keyword)) {
                hits.add(g);
            }
        }
        int start = Math.min(Integer.parseInt(q.getOrDefault("start", "0")), hits.size());
        int end = Math.min(start + Integer.parseInt(q.getOrDefault("size", "20")), hits.size());
        return RestServer.code(200, "ok").put("groups", new JSONArray(hits.subList(start, end)));
    }

    /** Group fields; "owner" only when the owner is of that app. */
    private JSONObject summary(MucService.Room room, String appKey) throws Exception {
        JSONObject g = new JSONObject().put("groupId", room.jid.substring(0, room.jid.indexOf('@')))
                .put("subject", room.subject != null ? room.subject : room.config.get("muc#roomconfig_roomname"))
                .put("description", room.config.get("muc#roomconfig_roomdesc")).put("public", room.flag(PUBLIC))
                .put("needApproval", settings(room).optBoolean("needApproval"));
        for (Map.Entry<String, String> e : room.affiliations.entrySet()) {
            if (e.getValue().equals("owner") && e.getKey().startsWith(appKey + "_")) {
                g.put("owner", username(e.getKey(), appKey));
            }
        }
        return g;
    }

    // Called by MucService, under its lock.

    /** A room's groupchat message goes to its occupants; a group's also to members outside, less those of policy 3 (the sender keeps its echo). */
    List<String> recipients(MucService.Room r, String sender) {
        Set<String> to = new LinkedHashSet<>();
        Set<String> inRoom = new LinkedHashSet<>();
        for (MucService.Occupant o : r.occupants.values()) {
            inRoom.add(XmppServer.bare(o.jid));
            if (!isGroup(r) || o.jid.equals(sender) || policies.getOrDefault(r.jid + " " + XmppServer.bare(o.jid), 1) != 3) {
                to.add(o.jid);
            }
        }
        for (String member : isGroup(r) ? members(r) : List.<String>of()) {
            if (!inRoom.contains(member) && policies.getOrDefault(r.jid + " " + member, 1) != 3) {
                to.add(member);
            }
        }
        return new ArrayList<>(to);
    }

    void invited(MucService.Room r, String inviter, String invitee) {
        if (isGroup(r)) {
            notice(r, "xInvite", XmppServer.bare(invitee), XmppServer.bare(inviter), null);
        }
    }

    /** A refused invitation takes back the membership it gave. */
    void declined(MucService.Room r, String decliner) {
        if (isGroup(r) && r.affiliation(XmppServer.bare(decliner)).equals("member")) {
            r.affiliations.remove(XmppServer.bare(decliner));
        }
    }

    void affiliationChanged(MucService.Room r, String actor, String jid, String was, String now) {
        if (isGroup(r) && now.equals("outcast")) {
            notice(r, "xOutCast", jid, XmppServer.bare(actor), null);
        } else if (isGroup(r) && now.equals("none") && Set.of("member", "admin").contains(was)) {
            notice(r, "xKick", jid, XmppServer.bare(actor), null);
        }
    }

    void destroyed(MucService.Room r) {
        if (isGroup(r)) {
            notice(r, "xDestory", null, null, null);
        }
    }

    private void notice(MucService.Room r, String kind, String user, String actor, String nickname) {
        Map<String, String> body = new HashMap<>();
        body.put("user", user);
        body.put("actor", actor);
        body.put("nickname", nickname);
        body.values().removeIf(v -> v == null);
        Set<String> to = new LinkedHashSet<>(members(r));
        if (user != null) {
            to.add(user);
        }
        for (String jid : to) {
            String xml = "<message type='groupchat' from='" + Xml.esc(r.jid) + "' to='" + Xml.esc(jid) + "'><body>"
                    + Xml.esc(new JSONObject(body).toString()) + "</body><ts xmlns='urn:xmpp:" + kind + "'>"
                    + System.currentTimeMillis() + "</ts></message>";
            for (ClientSession s : cloud.sessions.values()) {
                if (jid.equals(XmppServer.bare(s.jid))) {
                    s.send(xml);
                }
            }
        }
    }

    private RestServer.Route locked(RestServer.Route route) {
        return r -> {
            synchronized (cloud.muc) {
                return route.handle(r);
            }
        };
    }

    private boolean isGroup(MucService.Room r) {
        return r.jid.endsWith("@groupchat." + cloud.domain);
    }

    private MucService.Room room(RestServer.Request r) {
        MucService.Room room = cloud.muc.rooms.get(r.path.group(3).toLowerCase(Locale.ROOT) + "@groupchat." + cloud.domain);
        return room == null || room.locked ? null : room;
    }

    private JSONObject settings(MucService.Room r) {
        return settings.getOrDefault(r.jid, new JSONObject());
    }

    private static List<String> members(MucService.Room r) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
            if (Set.of("owner", "admin", "member").contains(e.getValue())) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    private static boolean isMember(MucService.Room r, String jid) {
        return Set.of("owner", "admin", "member").contains(r.affiliation(jid));
    }

    private String jid(String node) {
        return node + "@" + cloud.domain;
    }

    private static String username(String jid, String appKey) {
        String node = jid.substring(0, jid.indexOf('@'));
        return node.startsWith(appKey + "_") ? node.substring(appKey.length() + 1) : node;
    }
}
