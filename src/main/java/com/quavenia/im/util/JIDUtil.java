/*
 * Stateless converters between SDK usernames and XMPP JIDs. They use JXConfigManager's app key for
 * the node prefix and its domain for the server part.
 */
package com.quavenia.im.util;

import com.quavenia.im.chat.manager.JXConfigManager;

import org.jxmpp.util.XmppStringUtils;

/** Converts SDK usernames to XMPP JIDs and back; the JID node is "<appKey>_<username>". */
public class JIDUtil {
    /** "bob" gives "<appKey>_bob@<domain>". */
    public static String getJidFromUsername(String username) {
        return JXConfigManager.getInstance().prefixAppKey(username) + "@" + JXConfigManager.domain;
    }

    /**
     * The SDK username of a JID ("<appKey>_bob@<domain>/res") or of a JID node or room nickname
     * ("<appKey>_bob"): "bob"; a name without the app key's prefix stays as it is.
     */
    public static String getUsernameFromJid(String jid) {
        // A string without '@' is taken as the node itself. With app key k1, "k1_bob@d/r" gives
        // node "k1_bob" and then "bob", while "carol" stays "carol".
        String node = jid.indexOf('@') < 0 ? jid : XmppStringUtils.parseLocalpart(jid);
        String prefix = JXConfigManager.getInstance().getAppKey() + "_";
        return node.startsWith(prefix) ? node.substring(prefix.length()) : node;
    }

    /** "<appKey>_bob@<domain>/res" gives "<appKey>_bob". */
    public static String getPrefixUsernameFromJid(String jid) {
        // Keeps the app-key prefix, unlike getUsernameFromJid.
        return XmppStringUtils.parseLocalpart(jid);
    }
}
