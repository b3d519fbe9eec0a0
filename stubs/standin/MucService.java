// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XEP-0045 rooms on groupchat., chatroom. and wkgroup. + domain, the subset Smack 4.1.9's
 * MultiUserChat uses. The first joiner creates a room and owns it; it stays locked until the owner
 * submits the configuration form. Rooms are non-anonymous (every item carries the real JID) and live
 * in memory; one that is not persistent goes when its last occupant leaves.
 */
final class MucService {
    static final String MUC_NS = "http://jabber.org/protocol/muc";
    private static final String USER_NS = MUC_NS + "#user", ADMIN_NS = MUC_NS + "#admin", OWNER_NS = MUC_NS + "#owner";
    private static final String DISCO_NS = "http://jabber.org/protocol/disco#info", DATA_NS = "jabber:x:data";
    private static final String NAME = "muc#roomconfig_roomname", DESC = "muc#roomconfig_roomdesc",
            PERSISTENT = "muc#roomconfig_persistentroom", PUBLIC = "muc#roomconfig_publicroom",
            MEMBERS_ONLY = "muc#roomconfig_membersonly";

    static final class Occupant {
        final String nick, jid;
        String role;
        /** The occupant's last presence children (status, show, extensions), relayed to the others. */
        String children;
        /** Display name shown as the item's nick (agents played by WorkgroupService), or null. */
        String display;

        Occupant(String nick, String jid, String role, String children) {
            this.nick = nick;
            this.jid = jid;
            this.role = role;
            this.children = children;
        }
    }

    static final class Room {
        final String jid;
        boolean locked = true;
        String subject;
        /** Occupants by nick, in joining order. */
        final Map<String, Occupant> occupants = new LinkedHashMap<>();
        /** Bare JID -> owner, admin, member or outcast. */
        final Map<String, String> affiliations = new LinkedHashMap<>();
        /** muc#roomconfig field -> value. */
        final Map<String, String> config = new LinkedHashMap<>();

        Room(String jid) {
            this.jid = jid;
            config.put(NAME, jid.substring(0, jid.indexOf('@')));
            config.put(DESC, "");
            config.put(PERSISTENT, "0");
            config.put(PUBLIC, "1");
            config.put(MEMBERS_ONLY, "0");
        }

        String affiliation(String bareJid) {
            return affiliations.getOrDefault(bareJid, "none");
        }

        boolean flag(String field) {
            String v = config.get(field);
            return v.equals("1") || v.equals("true");
        }

        Occupant byJid(String fullJid) {
            for (Occupant o : occupants.values()) {
                if (o.jid.equals(fullJid)) {
                    return o;
                }
            }
            return null;
        }
    }

    private final ImCloud cloud;
    final Map<String, Room> rooms = new LinkedHashMap<>();

    MucService(ImCloud cloud) {
        this.cloud = cloud;
    }

    boolean handles(String jid) {
        String host = XmppServer.bare(jid);
        host = host.substring(host.indexOf('@') + 1);
        return host.endsWith("." + cloud.domain)
                && Set.of("groupchat.", "chatroom.", "wkgroup.").contains(host.substring(0, host.length() - cloud.domain.length()));
    }

    synchronized void route(ClientSession from, Element stanza) {
        String name = stanza.getLocalName(), type = stanza.getAttribute("type"), to = stanza.getAttribute("to");
        String roomJid = XmppServer.bare(to).toLowerCase(Locale.ROOT);
        // A presence to the bare room JID yields an empty nick and joins under it here; XEP-0045
        // answers a join that names no nickname with jid-malformed.
        String nick = to.length() > roomJid.length() ? to.substring(roomJid.length() + 1) : "";
        Room r = rooms.get(roomJid);
        if (name.equals("presence")) {
            if (type.isEmpty()) {
                join(from, stanza, roomJid, nick, r);
            } else if (type.equals("unavailable") && r != null && r.occupants.get(nick) != null
                    && r.occupants.get(nick).jid.equals(from.jid)) {
                remove(r, r.occupants.get(nick), children(stanza), "", "");
            }
        } else if (type.equals("error") || type.equals("result")) {
            return;
        } else if (r == null) {
            from.send(XmppServer.error(stanza, "cancel", "item-not-found"));
        } else if (name.equals("message")) {
            message(from, stanza, r);
        } else {
            from.send(iq(from, stanza, r));
        }
    }

    /** The session of that full JID is gone: it leaves every room it was in. */
    synchronized void sessionGone(String fullJid) {
        for (Room r : new ArrayList<>(rooms.values())) {
            Occupant o = r.byJid(fullJid);
            if (o != null) {
                remove(r, o, "", "", "");
            }
        }
    }

    // Occupants played by the stand-in itself (customer-service agents, see WorkgroupService).
    /** Full JID of a played occupant -> what the room sends it. */
    final Map<String, java.util.function.Consumer<String>> played = new java.util.concurrent.ConcurrentHashMap<>();

    /** Opens an unlocked temporary room owned by that bare JID, with nobody in it yet. */
    synchronized void open(String roomJid, String owner) {
        Room r = new Room(roomJid);
        r.locked = false;
        r.affiliations.put(owner, "owner");
        rooms.put(roomJid, r);
    }

    /** A played occupant enters as a moderator, the display name as its item's nick. */
    synchronized void enterPlayed(String roomJid, String nick, String jid, String display) {
        Room r = rooms.get(roomJid);
        r.affiliations.put(XmppServer.bare(jid), "admin");
        Occupant o = new Occupant(nick, jid, "moderator", "");
        o.display = display;
        r.occupants.put(nick, o);
        broadcast(r, o, "", "");
    }

    /** A played occupant leaves, its presence carrying the children (a status). */
    synchronized void leavePlayed(String roomJid, String nick, String children) {
        Room r = rooms.get(roomJid);
        if (r != null && r.occupants.containsKey(nick)) {
            remove(r, r.occupants.get(nick), children, "", "");
        }
    }

    /** A played occupant's groupchat message goes to everyone in the room. */
    synchronized void sayPlayed(String roomJid, String nick, String messageXml) throws Exception {
        Room r = rooms.get(roomJid);
        for (Occupant o : r.occupants.values()) {
            forward(Xml.parse(messageXml), r.jid + "/" + nick, o.jid);
        }
    }

    synchronized List<String> occupants(String roomJid) {
        Room r = rooms.get(roomJid);
        return r == null ? null : new ArrayList<>(r.occupants.keySet());
    }

    synchronized void destroy(String roomJid, String reason) {
        destroy(rooms.get(roomJid), "<destroy><reason>" + Xml.esc(reason) + "</reason></destroy>");
    }

    private void join(ClientSession from, Element presence, String roomJid, String nick, Room r) {
        String bare = XmppServer.bare(from.jid);
        // A presence from an occupant to a new nick finds no one under that nick and adds a second
        // occupant for the same JID; XEP-0045 treats it as a nickname change with status 303 and
        // keeps one entry.
        Occupant same = r == null ? null : r.occupants.get(nick);
        if (same != null && same.jid.equals(from.jid)) {
            same.children = children(presence);
            broadcast(r, same, "", "");
            return;
        }
        boolean created = r == null;
        if (created) {
            r = new Room(roomJid);
            r.affiliations.put(bare, "owner");
            rooms.put(roomJid, r);
        }
        String aff = r.affiliation(bare);
        String error = r.locked && !aff.equals("owner") ? "item-not-found"
                : aff.equals("outcast") ? "forbidden"
                : r.flag(MEMBERS_ONLY) && aff.equals("none") ? "registration-required"
                : same != null && !XmppServer.bare(same.jid).equals(bare) ? "conflict" : null;
        if (error != null) {
            from.send(XmppServer.error(presence, error.equals("forbidden") || error.equals("registration-required")
                    ? "auth" : "cancel", error));
            return;
        }
        // The same user under the same nick from another resource takes the place over.
        r.occupants.remove(nick);
        Occupant o = new Occupant(nick, from.jid, role(aff), children(presence));
        for (Occupant other : r.occupants.values()) {
            from.send(presence(r, other, from.jid, "", ""));
        }
        r.occupants.put(nick, o);
        // The occupant's own presence carries 110 but never 100, which XEP-0045 adds on entering a
        // non-anonymous room. No discussion history is sent before the subject.
        broadcast(r, o, "", created ? "<status code='201'/>" : "");
        // With no subject set, no subject message is sent at all, whereas XEP-0045 sends an empty
        // subject to mark the end of the join.
        if (r.subject != null) {
            from.send("<message type='groupchat' from='" + Xml.esc(r.jid) + "' to='" + Xml.esc(from.jid) + "'><subject>"
                    + Xml.esc(r.subject) + "</subject></message>");
        }
    }

    private void message(ClientSession from, Element message, Room r) {
        Element x = child(message, "x", USER_NS);
        Occupant sender = r.byJid(from.jid);
        if (x != null && child(x, "invite", USER_NS) != null) {
            // Mediated invitation: forwarded from the room, naming the inviter.
            Element invite = child(x, "invite", USER_NS);
            String invitee = invite.getAttribute("to");
            invite.removeAttribute("to");
            invite.setAttribute("from", from.jid);
            if (r.flag(MEMBERS_ONLY) && r.affiliation(XmppServer.bare(invitee)).equals("none")) {
                r.affiliations.put(XmppServer.bare(invitee), "member");
            }
            forward(message, r.jid, invitee);
            cloud.groups.invited(r, from.jid, invitee);
        } else if (x != null && child(x, "decline", USER_NS) != null) {
            Element decline = child(x, "decline", USER_NS);
            String inviter = decline.getAttribute("to");
            decline.removeAttribute("to");
            decline.setAttribute("from", XmppServer.bare(from.jid));
            forward(message, r.jid, inviter);
            cloud.groups.declined(r, from.jid);
        } else if (message.getAttribute("type").equals("groupchat")) {
            if (sender == null) {
                from.send(XmppServer.error(message, "modify", "not-acceptable"));
                return;
            }
            Element subject = child(message, "subject", Xml.CLIENT_NS);
            // Any occupant may change the subject here, with no role check; XEP-0045 lets a room
            // restrict subject changes to moderators.
            if (subject != null) {
                r.subject = subject.getTextContent();
            }
            for (String to : cloud.groups.recipients(r, from.jid)) {
                forward(message, r.jid + "/" + sender.nick, to);
            }
            if (!message.getAttribute("id").isEmpty()) {
                // The server's receipt for a room message it accepted, as for chat (XmppServer).
                from.send("<message to='" + Xml.esc(from.jid) + "' from='" + cloud.domain + "'><delivery-notification"
                        + " xmlns='jx:message:receipt'><id>" + Xml.esc(message.getAttribute("id")) + "</id></delivery-notification></message>");
            }
        }
    }

    private String iq(ClientSession from, Element iq, Room r) {
        Element query = Xml.firstChild(iq);
        String ns = query == null ? "" : query.getNamespaceURI();
        boolean set = iq.getAttribute("type").equals("set");
        String aff = r.affiliation(XmppServer.bare(from.jid));
        if (ns.equals(DISCO_NS) && !set) {
            return result(iq, discoInfo(r));
        } else if (ns.equals(OWNER_NS)) {
            if (!aff.equals("owner")) {
                return XmppServer.error(iq, "auth", "forbidden");
            }
            Element destroy = child(query, "destroy", OWNER_NS), form = child(query, "x", DATA_NS);
            if (!set) {
                return result(iq, configForm(r));
            } else if (destroy != null) {
                destroy(r, Xml.toXml(destroy));
            } else {
                // A form of type cancel is applied like a submit and unlocks the room; XEP-0045
                // destroys a room whose creator cancels its initial configuration.
                configure(r, form);
            }
            return result(iq, "");
        } else if (ns.equals(ADMIN_NS)) {
            return admin(from, iq, query, r, set, aff.equals("owner") || aff.equals("admin"));
        }
        return XmppServer.error(iq, "cancel", "service-unavailable");
    }

    /** Role changes (role none = kick) by a moderator; affiliation changes and lists by an owner or admin. */
    private String admin(ClientSession from, Element iq, Element query, Room r, boolean set, boolean isAdmin) {
        Occupant me = r.byJid(from.jid);
        StringBuilder list = new StringBuilder("<query xmlns='" + ADMIN_NS + "'>");
        for (Node n = query.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element item = (Element) n;
            String role = item.getAttribute("role"), aff = item.getAttribute("affiliation");
            Element reason = child(item, "reason", ADMIN_NS);
            String why = "<actor jid='" + Xml.esc(XmppServer.bare(from.jid)) + "'/>" + (reason == null ? "" : Xml.toXml(reason));
            if (!set) {
                if (!isAdmin) {
                    return XmppServer.error(iq, "auth", "forbidden");
                }
                // Only affiliation lists are answered. A get that asks by role matches no entry
                // and returns an empty list, whereas XEP-0045 also serves moderator and voice
                // lists by role.
                for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
                    if (e.getValue().equals(aff)) {
                        list.append("<item affiliation='").append(aff).append("' jid='").append(Xml.esc(e.getKey())).append("'/>");
                    }
                }
            } else if (role.isEmpty() ? !isAdmin : me == null || !me.role.equals("moderator")) {
                return XmppServer.error(iq, "auth", "forbidden");
            } else if (!role.isEmpty()) {
                Occupant o = r.occupants.get(item.getAttribute("nick"));
                if (o == null) {
                    return XmppServer.error(iq, "cancel", "item-not-found");
                } else if (role.equals("none") && role(r.affiliation(XmppServer.bare(o.jid))).equals("moderator")) {
                    return XmppServer.error(iq, "cancel", "not-allowed");
                } else if (role.equals("none")) {
                    remove(r, o, "", why, "<status code='307'/>");
                } else {
                    // Any moderator may set any role here, moderator included; XEP-0045 keeps
                    // granting and revoking moderator status for admins and owners.
                    o.role = role;
                    broadcast(r, o, "", "");
                }
            } else {
                String jid = XmppServer.bare(item.getAttribute("jid")), was = r.affiliation(jid);
                if (aff.equals("none")) {
                    r.affiliations.remove(jid);
                } else {
                    // Any owner or admin may set any affiliation here; XEP-0045 lets only owners
                    // grant or revoke owner and admin.
                    r.affiliations.put(jid, aff);
                }
                for (Occupant o : new ArrayList<>(r.occupants.values())) {
                    if (!XmppServer.bare(o.jid).equals(jid)) {
                        continue;
                    } else if (aff.equals("outcast")) {
                        remove(r, o, "", why, "<status code='301'/>");
                    } else if (aff.equals("none") && r.flag(MEMBERS_ONLY)) {
                        remove(r, o, "", why, "<status code='321'/>");
                    } else {
                        o.role = role(aff);
                        broadcast(r, o, "", "");
                    }
                }
                cloud.groups.affiliationChanged(r, from.jid, jid, was, aff);
            }
        }
        return result(iq, set ? "" : list + "</query>");
    }

    private static String role(String affiliation) {
        return affiliation.equals("owner") || affiliation.equals("admin") ? "moderator" : "participant";
    }

    /** The occupant's presence as the room sends it to one recipient (110 when that is the occupant itself). */
    private static String presence(Room r, Occupant o, String to, String itemChildren, String tail) {
        // The item's nick attribute carries a display name here; XEP-0045 puts nick on an item
        // only in the unavailable presence of a nickname change.
        String item = "<item affiliation='" + r.affiliation(XmppServer.bare(o.jid)) + "' role='" + o.role + "' jid='"
                + Xml.esc(o.jid) + "'" + (o.display == null ? "" : " nick='" + Xml.esc(o.display) + "'") + (itemChildren.isEmpty() ? "/>" : ">" + itemChildren + "</item>");
        return "<presence from='" + Xml.esc(r.jid + "/" + o.nick) + "' to='" + Xml.esc(to) + "'"
                + (o.role.equals("none") ? " type='unavailable'" : "") + ">" + o.children + "<x xmlns='" + USER_NS + "'>"
                + item + (to.equals(o.jid) ? "<status code='110'/>" : "") + tail + "</x></presence>";
    }

    private void broadcast(Room r, Occupant o, String itemChildren, String tail) {
        for (Occupant to : r.occupants.values()) {
            send(to.jid, presence(r, o, to.jid, itemChildren, tail));
        }
    }

    /** The occupant leaves (or is removed): unavailable to everyone, itself included. */
    private void remove(Room r, Occupant o, String children, String itemChildren, String tail) {
        o.role = "none";
        o.children = children;
        broadcast(r, o, itemChildren, tail);
        r.occupants.remove(o.nick);
        if (r.occupants.isEmpty() && !r.flag(PERSISTENT)) {
            rooms.remove(r.jid);
        }
    }

    /** Every occupant gets its own unavailable presence carrying the destroy element; the room goes. */
    private void destroy(Room r, String destroy) {
        cloud.groups.destroyed(r);
        for (Occupant o : r.occupants.values()) {
            o.role = "none";
            o.children = "";
            // The destroy presence keeps the occupant's affiliation in its item, where XEP-0045
            // shows affiliation none with role none.
            send(o.jid, presence(r, o, o.jid, "", destroy));
        }
        rooms.remove(r.jid);
    }

    private static void configure(Room r, Element form) {
        for (Node n = form.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && r.config.containsKey(((Element) n).getAttribute("var"))) {
                Element value = child((Element) n, "value", DATA_NS);
                r.config.put(((Element) n).getAttribute("var"), value == null ? "" : value.getTextContent());
            }
        }
        r.locked = false;
    }

    private static String configForm(Room r) {
        StringBuilder sb = new StringBuilder("<query xmlns='" + OWNER_NS + "'><x xmlns='" + DATA_NS + "' type='form'>"
                + "<field var='FORM_TYPE' type='hidden'><value>" + MUC_NS + "#roomconfig</value></field>");
        for (Map.Entry<String, String> e : r.config.entrySet()) {
            sb.append("<field var='").append(e.getKey()).append("' type='")
                    .append(e.getKey().equals(NAME) || e.getKey().equals(DESC) ? "text-single" : "boolean")
                    .append("'><value>").append(Xml.esc(e.getValue())).append("</value></field>");
        }
        return sb + "</x></query>";
    }

    private static String discoInfo(Room r) {
        return "<query xmlns='" + DISCO_NS + "'><identity category='conference' type='text' name='" + Xml.esc(r.config.get(NAME))
                + "'/><feature var='" + MUC_NS + "'/><feature var='muc_nonanonymous'/><feature var='"
                + (r.flag(PERSISTENT) ? "muc_persistent" : "muc_temporary") + "'/><feature var='"
                + (r.flag(PUBLIC) ? "muc_public" : "muc_hidden") + "'/><feature var='"
                + (r.flag(MEMBERS_ONLY) ? "muc_membersonly" : "muc_open") + "'/><x xmlns='" + DATA_NS + "' type='result'>"
                + "<field var='FORM_TYPE' type='hidden'><value>" + MUC_NS + "#roominfo</value></field>"
                + "<field var='muc#roominfo_description'><value>" + Xml.esc(r.config.get(DESC)) + "</value></field>"
                + "<field var='muc#roominfo_subject'><value>" + Xml.esc(r.subject == null ? "" : r.subject) + "</value></field>"
                + "<field var='muc#roominfo_occupants'><value>" + r.occupants.size() + "</value></field></x></query>";
    }

    private static String result(Element iq, String child) {
        return XmppServer.replyHead(iq, "result") + child + "</iq>";
    }

    /** The stanza's children other than the MUC join/user elements. */
    private static String children(Element stanza) {
        StringBuilder sb = new StringBuilder();
        for (Node n = stanza.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !String.valueOf(n.getNamespaceURI()).startsWith(MUC_NS)) {
                sb.append(Xml.toXml((Element) n));
            }
        }
        return sb.toString();
    }

    private static Element child(Element e, String name, String ns) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    private void forward(Element stanza, String from, String to) {
        stanza.setAttribute("from", from);
        stanza.setAttribute("to", to);
        send(to, Xml.toXml(stanza));
    }

    /** To a full JID's session, or to every session of a bare JID. */
    private void send(String to, String xml) {
        if (played.containsKey(to)) {
            played.get(to).accept(xml);
        }
        for (ClientSession s : cloud.sessions.values()) {
            if (to.equals(s.jid) || to.equals(XmppServer.bare(s.jid))) {
                s.send(xml);
            }
        }
    }
}
