/*
 * Keeps the user's contacts, friend requests, blacklist and nickname on one XMPP connection, and
 * runs a REST user search. initialize must run on each new connection before login: it resets the
 * cached blacklist, switches the roster to manual subscription mode and hooks onSubscription to
 * every presence. After that, incoming subscription presences are answered automatically or passed
 * on to the JXContactListeners. Contacts are read from the roster, where entries with a
 * subscription type of none are never contacts. The blacklist is a privacy list that is read,
 * changed in a copy, written back and cached. Calls that need the server go through
 * ConnectionManager.checkLogged, and their failures are wrapped by error().
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.callback.JXContactListener;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contacts, friend requests, blacklist and nicknames, on the user's XMPP connection.
 * Friends: the roster (Smack keeps the server's list and its pushes); a contact is an entry with a
 * subscription either way, a request asks for the other's presence, acceptance answers it and asks back.
 * Blacklist: the privacy list "blacklist" (XEP-0016), the default list, denying messages by JID.
 * Nicknames: the vCard NICKNAME (XEP-0054).
 */
final class ContactManager {

    private static final String tag = "contact";
    /**
     * The one privacy-list name used both to find the list when reading and to write it.
     */
    private static final String BLACKLIST = "blacklist";

    private static final ContactManager instance = new ContactManager();

    private final List<JXContactListener> contactListeners = new CopyOnWriteArrayList<JXContactListener>();
    private volatile XMPPTCPConnection connection;
    /**
     * Always replaced by a new list, never changed in place by this class, so a reader sees either
     * the old list or the new one.
     */
    private volatile List<String> blacklist = new ArrayList<String>();

    private ContactManager() {
    }

    static ContactManager getInstance() {
        return instance;
    }

    /** Called for each new connection before login: requests are answered here, not by Smack. */
    void initialize(XMPPTCPConnection connection) {
        this.connection = connection;
        // Reset so a new connection doesn't show a blacklist cached on the previous one until it
        // is fetched again.
        blacklist = new ArrayList<String>();
        // In manual mode Smack neither approves nor refuses requests, which leaves every subscribe
        // presence to onSubscription.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // Every presence passes the filter, available and unavailable ones included;
        // onSubscription ignores those in its default case.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                onSubscription(stanza);
            }
        }, new StanzaTypeFilter(Presence.class));
    }

    void addContactListener(JXContactListener listener) {
        contactListeners.add(listener);
    }

    void removeContactListener(JXContactListener listener) {
        contactListeners.remove(listener);
    }

    /** REST POST {keyword, commonUser}; answer {"code":200, "users":[username...]}. */
    List<String> searchUsers(String keyword, boolean isCommonUser) throws JXException {
        // Only JSONException is caught; a JXException from HttpUtil reaches the caller unchanged.
        String url = JXConfigManager.getInstance().getRequestUrl(JXEntityFactory.getInstance().getUri().getSearchUsersPath());
        try {
            JSONObject body = new JSONObject().put("keyword", keyword).put("commonUser", isCommonUser);
            JSONArray users = HttpUtil.requestJson(url, body.toString(), "POST").getJSONArray("users");
            List<String> found = new ArrayList<String>();
            for (int i = 0; i < users.length(); i++) {
                found.add(users.getString(i));
            }
            return found;
        } catch (JSONException e) {
            throw error("search", e);
        }
    }

    void addFriend(String username) throws JXException {
        try {
            // Adds the roster item with no name and no groups; Smack's createEntry also sends the
            // subscribe request, whose answer comes to onSubscription as subscribed or
            // unsubscribed.
            roster().createEntry(JIDUtil.getJidFromUsername(username), null, null);
        } catch (Exception e) {
            throw error("addFriend", e);
        }
    }

    /** Approves the request and asks back, so both sides become contacts. */
    void acceptFriendRequest(String username) throws JXException {
        String jid = JIDUtil.getJidFromUsername(username);
        // Approving first and then asking back matters: the other side sees a subscribe from
        // someone it asked, so its onSubscription approves at once and both become contacts.
        send(jid, Presence.Type.subscribed);
        send(jid, Presence.Type.subscribe);
    }

    void refuseFriendRequest(String username) throws JXException {
        send(JIDUtil.getJidFromUsername(username), Presence.Type.unsubscribed);
    }

    /** The server ends the subscriptions both ways, so neither side keeps the other as a contact. */
    void deleteFriend(String username) throws JXException {
        Roster roster = roster();
        // A user not in the roster is a no-op, not an error.
        RosterEntry entry = roster.getEntry(JIDUtil.getJidFromUsername(username));
        if (entry == null) {
            return;
        }
        try {
            roster.removeEntry(entry);
        } catch (Exception e) {
            throw error("deleteFriend", e);
        }
    }

    /** The list kept from the server (Smack's roster, updated by its pushes). */
    List<JXContact> getCachedContacts() throws JXException {
        List<JXContact> contacts = new ArrayList<JXContact>();
        // Entries of type none, whether pending or refused or ended, are left out, so the list
        // holds only users with a subscription either way.
        for (RosterEntry entry : roster().getEntries()) {
            if (isFriend(entry)) {
                JXContact contact = new JXContact();
                contact.setUsername(JIDUtil.getUsernameFromJid(entry.getUser()));
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /** Reads the list from the server, keeps it and returns it. */
    List<JXContact> fetchContacts() throws JXException {
        try {
            // Blocks until the server's roster has arrived, so the cached read below sees it.
            roster().reloadAndWait();
        } catch (Exception e) {
            throw error("getContacts", e);
        }
        return getCachedContacts();
    }

    /** The kept contacts, each with its nickname from the server. */
    List<JXContact> fetchContactNicknames() throws JXException {
        // One vCard request per contact, one after another; the first failure throws and no
        // partial list is returned.
        List<JXContact> contacts = getCachedContacts();
        for (JXContact contact : contacts) {
            contact.setNickname(fetchNickname(contact.getUsername()));
        }
        return contacts;
    }

    boolean isContact(String username) {
        XMPPTCPConnection c = connection;
        // Reads the connection into a local once, so a concurrent initialize can't change it
        // between the null check and its use; with no connection the answer is false rather than
        // an error.
        return c != null && isFriend(Roster.getInstanceFor(c).getEntry(JIDUtil.getJidFromUsername(username)));
    }

    List<String> getCachedBlacklist() throws JXException {
        // The cached list itself, empty until fetchBlacklist or saveBlacklist succeeds and emptied
        // again by each initialize.
        return blacklist;
    }

    List<String> fetchBlacklist() throws JXException {
        try {
            List<String> users = new ArrayList<String>();
            // Fetches all of the user's privacy lists and reads only the one named BLACKLIST; each
            // item's value is a JID turned back into a username. With no such list the result is
            // empty.
            for (PrivacyList list : privacy().getPrivacyLists()) {
                if (BLACKLIST.equals(list.getName())) {
                    for (PrivacyItem item : list.getItems()) {
                        users.add(JIDUtil.getUsernameFromJid(item.getValue()));
                    }
                }
            }
            // The cache is replaced only after the whole read has succeeded.
            blacklist = users;
            return users;
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            throw error("fetchBlacklist", e);
        }
    }

    void addBlacklist(String username) throws JXException {
        // The current server list is read first, so entries added elsewhere are kept; adding a
        // user already listed still writes the unchanged list back.
        List<String> users = new ArrayList<String>(fetchBlacklist());
        if (!users.contains(username)) {
            users.add(username);
        }
        saveBlacklist(users);
    }

    /**
     * Unlike addBlacklist, failure is logged and reported as false instead of thrown.
     */
    boolean deleteBlacklist(String username) {
        try {
            List<String> users = new ArrayList<String>(fetchBlacklist());
            // Removing a user who is not listed leaves the list unchanged, and it is still saved.
            users.remove(username);
            saveBlacklist(users);
            return true;
        } catch (JXException e) {
            JXLog.e(JXLog.Module.contact, tag, "deleteBlacklist", e.getMessage(), e);
            return false;
        }
    }

    /** Writes the list (an empty one deletes it) and makes it the default list, then keeps it. */
    private void saveBlacklist(List<String> users) throws JXException {
        List<PrivacyItem> items = new ArrayList<PrivacyItem>();
        for (String user : users) {
            // Each user gets a deny rule on their JID, numbered in list order from 1: ["bob",
            // "carol"] gives bob order 1 and carol order 2.
            PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, JIDUtil.getJidFromUsername(user), false, items.size() + 1);
            // A rule carrying the message child blocks only messages from that JID; its presence
            // and IQs still get through.
            item.setFilterMessage(true);
            items.add(item);
        }
        try {
            PrivacyListManager privacy = privacy();
            privacy.updatePrivacyList(BLACKLIST, items);
            // Only a non-empty list is made the default; with no items there is no list to point
            // the default at.
            if (!items.isEmpty()) {
                privacy.setDefaultListName(BLACKLIST);
            }
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            throw error("saveBlacklist", e);
        }
        // The cache follows the server only after both calls have succeeded.
        blacklist = users;
    }

    /** The user's vCard nickname, null when none is set. */
    String fetchNickname(String username) throws JXException {
        try {
            // Loads the other user's vCard on each call, with no caching; the nickname is null
            // when the card has none.
            return VCardManager.getInstanceFor(ConnectionManager.checkLogged(connection)).loadVCard(JIDUtil.getJidFromUsername(username)).getNickName();
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            throw error("fetchNickname", e);
        }
    }

    void setNickname(String nickname) throws JXException {
        try {
            VCardManager vcards = VCardManager.getInstanceFor(ConnectionManager.checkLogged(connection));
            // The user's whole vCard is loaded and only the nickname is changed, so its other
            // fields are saved back as they were.
            VCard vcard = vcards.loadVCard();
            vcard.setNickName(nickname);
            vcards.saveVCard(vcard);
        } catch (JXException e) {
            throw e;
        } catch (Exception e) {
            throw error("setNickname", e);
        }
    }

    /**
     * Subscription presences from others, in arrival order (a sync listener, like the roster's own):
     * a request from a contact or from one we asked is approved at once. Entries left without a
     * subscription (refused, deleted) stay in the roster and are no contacts.
     */
    private void onSubscription(Stanza stanza) {
        Presence presence = (Presence) stanza;
        // The sender may carry a resource; the bare JID matches the roster key, e.g. "bob@d/phone"
        // becomes "bob@d".
        String jid = XmppStringUtils.parseBareJid(presence.getFrom());
        String username = JIDUtil.getUsernameFromJid(jid);
        // Null for a sender not in the roster; asked and isFriend both treat null as false.
        RosterEntry entry = Roster.getInstanceFor(connection).getEntry(jid);
        try {
            switch (presence.getType()) {
            case subscribe:
                // A current contact asking again, or someone we asked, is approved; otherwise the
                // config's auto-add approves and asks back, and without it the listeners decide.
                if (isFriend(entry) || asked(entry)) {
                    send(jid, Presence.Type.subscribed);
                } else if (ChatConfig.getInstance().isAddFriendAuto()) {
                    acceptFriendRequest(username);
                } else {
                    for (JXContactListener l : contactListeners) {
                        l.onFriendRequest(username);
                    }
                }
                break;
            case subscribed:
                // A subscribed answer from someone we did not ask produces no event.
                if (asked(entry)) {
                    for (JXContactListener l : contactListeners) {
                        l.onFriendAccepted(username);
                    }
                }
                break;
            case unsubscribed:
                if (asked(entry)) {
                    for (JXContactListener l : contactListeners) {
                        l.onFriendRefused(username);
                    }
                }
                break;
            case unsubscribe:
                // Only an unsubscribe from a current contact counts as being deleted.
                if (isFriend(entry)) {
                    for (JXContactListener l : contactListeners) {
                        l.onFriendDeleted(username);
                    }
                }
                break;
            default:
                break;
            }
        } catch (JXException e) {
            JXLog.e(JXLog.Module.contact, tag, "subscription", e.getMessage(), e);
        }
    }

    /** Our request to that user waits for an answer. */
    private static boolean asked(RosterEntry entry) {
        // Type none with ask status subscribe means our request was sent and nobody has answered
        // it yet.
        return entry != null && entry.getType() == RosterPacket.ItemType.none
                && entry.getStatus() == RosterPacket.ItemStatus.subscribe;
    }

    private static boolean isFriend(RosterEntry entry) {
        // Any subscription type other than none makes a contact.
        return entry != null && entry.getType() != RosterPacket.ItemType.none;
    }

    private void send(String jid, Presence.Type type) throws JXException {
        Presence presence = new Presence(type);
        presence.setTo(jid);
        try {
            // Every failure, a JXException from checkLogged included, is wrapped again by error().
            ConnectionManager.checkLogged(connection).sendStanza(presence);
        } catch (Exception e) {
            throw error("send " + type, e);
        }
    }

    private Roster roster() throws JXException {
        return Roster.getInstanceFor(ConnectionManager.checkLogged(connection));
    }

    private PrivacyListManager privacy() throws JXException {
        return PrivacyListManager.getInstanceFor(ConnectionManager.checkLogged(connection));
    }

    /**
     * Logs, then returns the wrapped exception for the caller to throw, with the code from
     * parseException.
     */
    private static JXException error(String method, Exception e) {
        JXLog.e(JXLog.Module.contact, tag, method, e.getMessage(), e);
        return new JXException(JXErrorCode.parseException(e), e.getMessage());
    }
}
