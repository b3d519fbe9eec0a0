/*
 * An abstract class, so an implementer must override all five callbacks. Each names the occupant
 * by full room JID, and kick and ban also give the actor and a reason.
 */
package com.quavenia.im.callback;

import org.jivesoftware.smack.packet.Presence;

/**
 * Other occupants of a customer-service room (participant = full room JID room@service/nick), as
 * MultiUserChat.addParticipantStatusListener reports them; joined also gets the occupant's presence.
 */
public abstract class McsParticipantStatusListener {

    public abstract void joined(String participant, Presence presence);

    public abstract void left(String participant);

    public abstract void nicknameChanged(String participant, String newNickname);

    public abstract void kicked(String participant, String actor, String reason);

    public abstract void banned(String participant, String actor, String reason);
}
