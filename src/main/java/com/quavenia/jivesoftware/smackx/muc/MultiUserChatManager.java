/*
 * Keeps one manager per connection and, within it, one MultiUserChat wrapper per room string, each
 * built around Smack's own room object for the same connection. Room queries and declines go
 * straight to Smack's manager. The connection is exposed inside the package so wrappers can send
 * raw stanzas.
 */
package com.quavenia.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.RoomInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One per connection; hands out one MultiUserChat wrapper per room over Smack's own manager.
 */
public final class MultiUserChatManager extends Manager {

    /**
     * Keys are held weakly, and lookups and inserts happen only inside the synchronized
     * getInstanceFor.
     */
    private static final Map<XMPPConnection, MultiUserChatManager> INSTANCES = new WeakHashMap<XMPPConnection, MultiUserChatManager>();

    /**
     * Guarded by the instance lock of getMultiUserChat. Entries are never removed, so a wrapper
     * and its listener maps last as long as this manager. Keys compare as exact strings, so two
     * spellings of one JID give two wrappers.
     */
    private final Map<String, MultiUserChat> chats = new HashMap<String, MultiUserChat>();

    private MultiUserChatManager(XMPPConnection connection) {
        super(connection);
    }

    public static synchronized MultiUserChatManager getInstanceFor(XMPPConnection connection) {
        MultiUserChatManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new MultiUserChatManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /** The same wrapper for the same room JID. */
    public synchronized MultiUserChat getMultiUserChat(String room) {
        MultiUserChat chat = chats.get(room);
        if (chat == null) {
            chat = new MultiUserChat(this, org.jivesoftware.smackx.muc.MultiUserChatManager
                    .getInstanceFor(connection()).getMultiUserChat(room));
            chats.put(room, chat);
        }
        return chat;
    }

    /** The room's disco#info (XEP-0045 6.4). */
    public RoomInfo getRoomInfo(String room) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(connection()).getRoomInfo(room);
    }

    /** Refuses a mediated invitation to the room (XEP-0045 7.8.2). */
    public void decline(String room, String inviter, String reason) throws SmackException.NotConnectedException {
        org.jivesoftware.smackx.muc.MultiUserChatManager.getInstanceFor(connection()).decline(room, inviter, reason);
    }

    XMPPConnection getConnection() {
        return connection();
    }
}
