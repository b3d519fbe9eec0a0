// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.w3c.dom.Element;

/**
 * Contacts, kept per bare JID under this object's lock:
 * - rosters and presence subscriptions (RFC 6121, simplified: no groups, no presence probes; a request
 *   waits until the contact answers and is delivered again at the contact's initial presence);
 *   presence without a to also goes to the sender's subscribers;
 * - privacy lists (XEP-0016, only jid and fall-through items): the default list applies to inbound
 *   messages, a denied message is bounced to its sender with forbidden;
 * - vCards (XEP-0054), only NICKNAME, kept in ImCloud.nicknames;
 * - the REST user search: POST {keyword} -> {"users":[usernames of the app containing it]}.
 */
final class RosterService {
    private static final String ROSTER_NS = "jabber:iq:roster";
    private static final String PRIVACY_NS = "jabber:iq:privacy";

    /** One roster item: to = the owner gets the contact's presence, from = the contact gets the owner's. */
    private static final class Item {
        boolean to, from, ask;
        String name = "";

        String subscription() {
            return to ? (from ? "both" : "to") : from ? "from" : "none";
        }
    }

    private final ImCloud cloud;
    private final Map<String, Map<String, Item>> rosters = new HashMap<>();
    /** Bare JID -> bare JIDs whose subscription request it has not answered. */
    private final Map<String, Set<String>> pending = new HashMap<>();
    /** Bare JID -> list name -> items in order. */
    private final Map<String, Map<String, List<Element>>> privacyLists = new HashMap<>();
    private final Map<String, String> defaultLists = new HashMap<>();
    /** Sessions that sent their initial presence. */
    private final Set<ClientSession> available = new HashSet<>();
    private int pushes;

    RosterService(ImCloud cloud) {
        this.cloud = cloud;
        cloud.xmpp.addIqHandler("query", ROSTER_NS, this::roster);
        cloud.xmpp.addIqHandler("query", PRIVACY_NS, this::privacy);
        cloud.xmpp.addIqHandler("vCard", "vcard-temp", this::vcard);
        cloud.rest.route("POST", RestServer.APP + "/users/search", true, r -> {
            String prefix = r.appKey() + "_", keyword = r.json().getString("keyword");
            List<String> found = new ArrayList<>();
            for (String node : cloud.users.keySet()) {
                if (node.startsWith(prefix) && node.substring(prefix.length()).contains(keyword)) {
                    found.add(node.substring(prefix.length()));
                }
            }
            Collections.sort(found);
            return RestServer.code(200, "ok").put("users", new JSONArray(found));
        });
    }

    /** Presence and messages this service decides; true when the stanza needs nothing more. */
    boolean intercept(ClientSession from, Element stanza) {
        String type = stanza.getAttribute("type"), to = stanza.getAttribute("to");
        if (stanza.getLocalName().equals("message")) {
            return !type.equals("error") && denied(from, stanza);
        }
        if (!stanza.getLocalName().equals("presence")) {
            return false;
        }
        if (type.startsWith("subscribe") || type.startsWith("unsubscribe")) {
            subscription(XmppServer.bare(from.jid), XmppServer.bare(to), type);
            return true;
        }
        if (to.isEmpty() && (type.isEmpty() || type.equals("unavailable"))) {
            broadcast(from, stanza);
        }
        return false;
    }

    private synchronized String roster(ClientSession s, Element iq, Element query) {
        String owner = XmppServer.bare(s.jid);
        Map<String, Item> items = items(owner);
        if (iq.getAttribute("type").equals("get")) {
            StringBuilder sb = new StringBuilder("<query xmlns='" + ROSTER_NS + "'>");
            items.forEach((jid, item) -> sb.append(itemXml(jid, item)));
            return sb.append("</query>").toString();
        }
        Element e = Xml.firstChild(query);
        String jid = XmppServer.bare(e.getAttribute("jid"));
        // Removing a JID that is not in the roster still gets an empty result here; RFC 6121
        // requires item-not-found.
        if (!e.getAttribute("subscription").equals("remove")) {
            items.computeIfAbsent(jid, k -> new Item()).name = e.getAttribute("name");
            push(owner, jid, items.get(jid));
        } else if (items.containsKey(jid)) {
            // Removal cancels the subscriptions both ways first (RFC 6121 2.5.2).
            subscription(owner, jid, "unsubscribe");
            subscription(owner, jid, "unsubscribed");
            items.remove(jid);
            push(owner, jid, null);
        }
        return "";
    }

    /** A subscription presence from user to contact, with its effect on both rosters (RFC 6121 3). */
    private synchronized void subscription(String user, String contact, String type) {
        Map<String, Item> mine = items(user);
        Item u = mine.get(contact), c = items(contact).get(user);
        switch (type) {
        case "subscribe":
            if (u == null) {
                mine.put(contact, u = new Item());
            }
            if (!u.to && !u.ask) {
                u.ask = true;
                push(user, contact, u);
            }
            pending(contact).add(user);
            if (c != null && c.from) {
                subscription(contact, user, "subscribed"); // already approved: answered by the server
            } else {
                deliver(contact, presence(user, contact, type));
            }
            break;
        case "subscribed":
            // A subscribed with no waiting request is dropped, so RFC 6121 subscription
            // pre-approval is not offered.
            if (!pending(user).remove(contact)) {
                return;
            }
            if (u == null) {
                mine.put(contact, u = new Item());
            }
            if (!u.from) {
                u.from = true;
                push(user, contact, u);
            }
            deliver(contact, presence(user, contact, type));
            if (c != null) {
                c.to = true;
                c.ask = false;
                push(contact, user, c);
            }
            break;
        case "unsubscribed":
            // A refusal of a waiting request, or the end of the contact's subscription.
            pending(user).remove(contact);
            if (u != null && u.from) {
                u.from = false;
                push(user, contact, u);
            }
            if (c != null && (c.to || c.ask)) {
                deliver(contact, presence(user, contact, type));
                c.to = c.ask = false;
                push(contact, user, c);
            }
            break;
        case "unsubscribe":
            pending(contact).remove(user);
            if (u != null && (u.to || u.ask)) {
                u.to = u.ask = false;
                push(user, contact, u);
            }
            if (c != null && c.from) {
                deliver(contact, presence(user, contact, type));
                c.from = false;
                push(contact, user, c);
            }
            break;
        default:
            break;
        }
    }

    /** Presence to the sender's subscribers; the first available one also gets the waiting requests and kept messages. */
    private synchronized void broadcast(ClientSession from, Element presence) {
        String owner = XmppServer.bare(from.jid);
        available.retainAll(cloud.sessions.values());
        if (presence.getAttribute("type").equals("unavailable")) {
            available.remove(from);
        } else if (available.add(from)) {
            for (String requester : pending(owner)) {
                from.send(presence(requester, owner, "subscribe"));
            }
            cloud.xmpp.deliverKept(from);
        }
        String xml = Xml.toXml(presence);
        // Presence goes only to contacts with from set; RFC 6121 also broadcasts a resource's
        // initial presence to the user's other available resources.
        items(owner).forEach((jid, item) -> {
            if (item.from) {
                deliver(jid, xml);
            }
        });
    }

    /** XEP-0016 get (names, or one list) and set (a list, empty = delete; the default list). */
    private synchronized String privacy(ClientSession s, Element iq, Element query) {
        String owner = XmppServer.bare(s.jid);
        Map<String, List<Element>> lists = privacyLists.computeIfAbsent(owner, k -> new HashMap<>());
        Element child = Xml.firstChild(query);
        String name = child == null ? "" : child.getAttribute("name");
        StringBuilder sb = new StringBuilder("<query xmlns='" + PRIVACY_NS + "'>");
        if (iq.getAttribute("type").equals("get")) {
            if (child == null) {
                // The answer never carries an active element, since no per-session active list is
                // kept, unlike XEP-0016.
                if (defaultLists.containsKey(owner)) {
                    sb.append("<default name='").append(Xml.esc(defaultLists.get(owner))).append("'/>");
                }
                lists.keySet().forEach(n -> sb.append("<list name='").append(Xml.esc(n)).append("'/>"));
            } else if (lists.containsKey(name)) {
                sb.append("<list name='").append(Xml.esc(name)).append("'>");
                lists.get(name).forEach(item -> sb.append(Xml.toXml(item)));
                sb.append("</list>");
            } else {
                return null;
            }
            return sb.append("</query>").toString();
        }
        if (child.getLocalName().equals("list")) {
            List<Element> items = new ArrayList<>();
            for (Element e = Xml.firstChild(child); e != null; e = next(e)) {
                items.add(e);
            }
            items.sort(Comparator.comparingLong(e -> Long.parseLong(e.getAttribute("order"))));
            if (items.isEmpty()) {
                lists.remove(name);
                // An emptied list is dropped even when it is the default; XEP-0016 answers
                // conflict when the default list is in use by another connected resource.
                defaultLists.remove(owner, name);
            } else {
                lists.put(name, items);
            }
        } else if (child.getLocalName().equals("default") && (name.isEmpty() || lists.containsKey(name))) {
            if (name.isEmpty()) {
                defaultLists.remove(owner);
            } else {
                defaultLists.put(owner, name);
            }
        } else {
            return null;
        }
        return "";
    }

    /** The recipient's default list, first matching item decides; a deny bounces the message. */
    private synchronized boolean denied(ClientSession from, Element message) {
        String owner = XmppServer.bare(message.getAttribute("to"));
        String listName = defaultLists.get(owner);
        if (listName == null) {
            return false;
        }
        String sender = from.jid, domain = sender.substring(sender.indexOf('@') + 1, sender.indexOf('/'));
        for (Element item : privacyLists.get(owner).get(listName)) {
            String type = item.getAttribute("type"), value = item.getAttribute("value");
            // Only full JID, bare JID and domain are matched; XEP-0016 also matches
            // domain/resource.
            boolean matches = type.isEmpty() || type.equals("jid")
                    && (value.equals(sender) || value.equals(XmppServer.bare(sender)) || value.equals(domain));
            // Only the item's first child is checked as a stanza filter, so an item listing
            // message after another kind does not block messages; XEP-0016 lets one item name
            // several stanza kinds.
            Element filter = Xml.firstChild(item);
            if (matches && (filter == null || filter.getLocalName().equals("message"))) {
                if (item.getAttribute("action").equals("allow")) {
                    return false;
                }
                // XEP-0016 has a blocked inbound message answered with service-unavailable rather
                // than forbidden.
                from.send(XmppServer.error(message, "auth", "forbidden"));
                return true;
            }
        }
        return false;
    }

    /** vCard get of any user (to = its bare JID, none = one's own), set of one's own: only NICKNAME is kept. */
    private String vcard(ClientSession s, Element iq, Element vcard) {
        String to = iq.getAttribute("to"), target = to.isEmpty() ? XmppServer.bare(s.jid) : to;
        String node = target.substring(0, target.indexOf('@'));
        if (iq.getAttribute("type").equals("set")) {
            if (!target.equals(XmppServer.bare(s.jid))) {
                return null;
            }
            cloud.nicknames.remove(node);
            for (Element e = Xml.firstChild(vcard); e != null; e = next(e)) {
                if (e.getLocalName().equals("NICKNAME")) {
                    cloud.nicknames.put(node, e.getTextContent());
                }
            }
            return "";
        }
        String nick = cloud.nicknames.get(node);
        return "<vCard xmlns='vcard-temp'>" + (nick == null ? "" : "<NICKNAME>" + Xml.esc(nick) + "</NICKNAME>") + "</vCard>";
    }

    private Map<String, Item> items(String owner) {
        return rosters.computeIfAbsent(owner, k -> new HashMap<>());
    }

    private Set<String> pending(String owner) {
        return pending.computeIfAbsent(owner, k -> new HashSet<>());
    }

    private static String presence(String from, String to, String type) {
        return "<presence type='" + type + "' from='" + Xml.esc(from) + "' to='" + Xml.esc(to) + "'/>";
    }

    private static String itemXml(String jid, Item item) {
        if (item == null) {
            return "<item jid='" + Xml.esc(jid) + "' subscription='remove'/>";
        }
        return "<item jid='" + Xml.esc(jid) + "' subscription='" + item.subscription() + "'" + Xml.attr("name", item.name)
                + (item.ask ? " ask='subscribe'" : "") + "/>";
    }

    /** A roster push of one item (null = removed) to every session of the owner. */
    private void push(String owner, String jid, Item item) {
        deliver(owner, "<iq type='set' id='push" + (++pushes) + "'><query xmlns='" + ROSTER_NS + "'>" + itemXml(jid, item) + "</query></iq>");
    }

    /**
     * This reaches every session of the bare JID, including those that sent no initial presence or
     * never fetched the roster; RFC 6121 delivers presence to available resources and roster
     * pushes to interested ones.
     */
    private void deliver(String bareJid, String xml) {
        for (ClientSession s : cloud.sessions.values()) {
            if (bareJid.equals(XmppServer.bare(s.jid))) {
                s.send(xml);
            }
        }
    }

    private static Element next(Element e) {
        for (org.w3c.dom.Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
