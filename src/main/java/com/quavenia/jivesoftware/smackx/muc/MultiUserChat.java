/*
 * Wraps one Smack room: most calls pass straight through, and the wrapper adds two
 * customer-service ways of leaving and listeners of the Mcs types. Each Mcs listener is wrapped in
 * a Smack adapter that forwards its events. The listener-to-adapter maps let a later remove find
 * the exact object Smack holds. Every listener added here is also recorded so removeListeners can
 * detach them all in one call. Only MultiUserChatManager creates instances, and its connection
 * sends the leave presences.
 */
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.im.callback.McsParticipantStatusListener;
import com.quavenia.im.callback.McsUserStatusListener;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.xdata.Form;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A room of Smack's MultiUserChat with the customer-service additions: the Mcs listeners (through
 * adapters), removeListeners, and the two ways of leaving a session room (wire form: see
 * WorkGroupManager).
 */
public final class MultiUserChat {

    /**
     * Used only for its connection, to send the status presence before a leave.
     */
    private final MultiUserChatManager manager;
    private final org.jivesoftware.smackx.muc.MultiUserChat muc;
    /**
     * Keys are the caller's listeners and values are the adapters given to Smack. Because this is
     * a ConcurrentHashMap, a null listener throws NullPointerException; participantStatusListeners
     * follows the same scheme.
     */
    private final Map<McsUserStatusListener, UserStatusListener> userStatusListeners = new ConcurrentHashMap<McsUserStatusListener, UserStatusListener>();
    private final Map<McsParticipantStatusListener, ParticipantStatusListener> participantStatusListeners = new ConcurrentHashMap<McsParticipantStatusListener, ParticipantStatusListener>();
    /**
     * Kept only so removeListeners can find the presence listeners registered through this
     * wrapper.
     */
    private final Set<PresenceListener> participantListeners = new CopyOnWriteArraySet<PresenceListener>();

    /**
     * Package-private: MultiUserChatManager creates one wrapper per room and hands the same one
     * out again.
     */
    MultiUserChat(MultiUserChatManager manager, org.jivesoftware.smackx.muc.MultiUserChat muc) {
        this.manager = manager;
        this.muc = muc;
    }

    public void join(String nickname) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        muc.join(nickname);
    }

    public void leave() throws SmackException.NotConnectedException {
        muc.leave();
    }

    public boolean isJoined() {
        return muc.isJoined();
    }

    public String getRoom() {
        return muc.getRoom();
    }

    public int getOccupantsCount() {
        return muc.getOccupantsCount();
    }

    public void sendMessage(Message message) throws SmackException.NotConnectedException {
        muc.sendMessage(message);
    }

    public void create(String nickname) throws SmackException, XMPPException.XMPPErrorException {
        muc.create(nickname);
    }

    public Form getConfigurationForm() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return muc.getConfigurationForm();
    }

    public void sendConfigurationForm(Form form) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        muc.sendConfigurationForm(form);
    }

    public void invite(String user, String reason) throws SmackException.NotConnectedException {
        muc.invite(user, reason);
    }

    public void changeSubject(String subject) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        muc.changeSubject(subject);
    }

    public void banUser(String jid, String reason) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        muc.banUser(jid, reason);
    }

    public void revokeMembership(String jid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        muc.revokeMembership(jid);
    }

    public List<Affiliate> getOutcasts() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return muc.getOutcasts();
    }

    public void destroy(String reason, String alternateJID) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        muc.destroy(reason, alternateJID);
    }

    /** The user ends the session: the agent side is told (status "xEnd"), then the room is left. */
    public void endSession() throws SmackException.NotConnectedException {
        leaveWithStatus("xEnd");
    }

    /** A quiet leave (queue exit, or a session the server already ended): status "xOut", then leave. */
    public void leaveOut() throws SmackException.NotConnectedException {
        leaveWithStatus("xOut");
    }

    /**
     * Sends the unavailable presence with the status to room/nick, then lets Smack leave (which
     * sends its own plain unavailable presence and resets the room state).
     */
    private void leaveWithStatus(String status) throws SmackException.NotConnectedException {
        // The status presence is checked and built before muc.leave because it reads the joined
        // flag and the nickname from live room state. When the room is not joined, no status is
        // sent and only muc.leave runs.
        if (muc.isJoined()) {
            Presence presence = new Presence(Presence.Type.unavailable);
            presence.setStatus(status);
            presence.setTo(muc.getRoom() + "/" + muc.getNickname());
            manager.getConnection().sendStanza(presence);
        }
        muc.leave();
    }

    public void addParticipantListener(PresenceListener listener) {
        // Recorded here as well as in Smack so removeListeners can later walk this set.
        participantListeners.add(listener);
        muc.addParticipantListener(listener);
    }

    public void removeParticipantListener(PresenceListener listener) {
        participantListeners.remove(listener);
        muc.removeParticipantListener(listener);
    }

    public void addUserStatusListener(final McsUserStatusListener listener) {
        // DefaultUserStatusListener leaves every other callback empty, so only kick and ban reach
        // the Mcs listener, with the room JID added as the first argument.
        UserStatusListener adapter = new DefaultUserStatusListener() {
            @Override
            public void kicked(String actor, String reason) {
                listener.kicked(muc.getRoom(), actor, reason);
            }

            @Override
            public void banned(String actor, String reason) {
                listener.banned(muc.getRoom(), actor, reason);
            }
        };
        // Adding the same listener twice keeps the first adapter and registers nothing more; the
        // adapter built in this call is discarded.
        if (userStatusListeners.putIfAbsent(listener, adapter) == null) {
            muc.addUserStatusListener(adapter);
        }
    }

    public void removeUserStatusListener(McsUserStatusListener listener) {
        // The map entry is removed first, so a second remove, or a remove for a listener never
        // added, finds null and leaves Smack untouched.
        UserStatusListener adapter = userStatusListeners.remove(listener);
        if (adapter != null) {
            muc.removeUserStatusListener(adapter);
        }
    }

    public void addParticipantStatusListener(final McsParticipantStatusListener listener) {
        // Forwards joins, leaves, nickname changes, kicks and bans; the remaining participant
        // events stay empty as inherited from the default base class.
        ParticipantStatusListener adapter = new DefaultParticipantStatusListener() {
            @Override
            public void joined(String participant) {
                // Smack stores the occupant's presence before it calls joined.
                listener.joined(participant, muc.getOccupantPresence(participant));
            }

            @Override
            public void left(String participant) {
                listener.left(participant);
            }

            @Override
            public void nicknameChanged(String participant, String newNickname) {
                listener.nicknameChanged(participant, newNickname);
            }

            @Override
            public void kicked(String participant, String actor, String reason) {
                listener.kicked(participant, actor, reason);
            }

            @Override
            public void banned(String participant, String actor, String reason) {
                listener.banned(participant, actor, reason);
            }
        };
        if (participantStatusListeners.putIfAbsent(listener, adapter) == null) {
            muc.addParticipantStatusListener(adapter);
        }
    }

    public void removeParticipantStatusListener(McsParticipantStatusListener listener) {
        ParticipantStatusListener adapter = participantStatusListeners.remove(listener);
        if (adapter != null) {
            muc.removeParticipantStatusListener(adapter);
        }
    }

    /** Detaches every listener added through this wrapper; the room itself is not left. */
    public void removeListeners() {
        // Each remove deletes from the collection being iterated. ConcurrentHashMap's key view and
        // the copy-on-write set allow this without ConcurrentModificationException, and the set's
        // loop runs over a snapshot.
        for (McsUserStatusListener listener : userStatusListeners.keySet()) {
            removeUserStatusListener(listener);
        }
        for (McsParticipantStatusListener listener : participantStatusListeners.keySet()) {
            removeParticipantStatusListener(listener);
        }
        for (PresenceListener listener : participantListeners) {
            removeParticipantListener(listener);
        }
    }
}
