package com.quavenia.im.util;

import com.quavenia.im.chat.manager.JXConfigManager;

import org.jxmpp.util.XmppStringUtils;

/** Converts SDK usernames to XMPP JIDs and back; the JID node is "<appKey>_<username>". */
public class JIDUtil {
    /** "bob" gives "<appKey>_bob@<domain>". */
    public static String getJidFromUsername(String username) {
        return JXConfigManager.getInstance().prefixAppKey(username) + "@" + JXConfigManager.domain;
    }

    /** "<appKey>_bob@<domain>/res" gives "<appKey>_bob". */
    public static String getPrefixUsernameFromJid(String jid) {
        return XmppStringUtils.parseLocalpart(jid);
    }
}
