/*
 * Two callbacks for the user being kicked or banned from a room, each with the actor and the
 * reason given.
 */
package com.quavenia.im.callback;

/**
 * The user's own status in a customer-service room; roomJid is the bare room JID
 * (MultiUserChat.getRoom()).
 */
public abstract class McsUserStatusListener {

    public abstract void kicked(String roomJid, String actor, String reason);

    public abstract void banned(String roomJid, String actor, String reason);
}
