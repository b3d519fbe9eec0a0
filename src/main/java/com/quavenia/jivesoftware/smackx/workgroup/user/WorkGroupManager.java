/*
 * Watches every message on one connection and sorts it into a queue departure, queue position or
 * wait-time news, or a workgroup room invitation, then passes the result to the registered
 * listeners. Workgroup objects are cached here per JID and reach back through the package-private
 * connection and queue-listener accessors. So joinedQueue fires from Workgroup, while the other
 * queue events fire from the message listener. Listener lists are copy-on-write, so callbacks run
 * over a snapshot while other threads add or remove listeners.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import org.jxmpp.util.XmppStringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user side of the customer-service workgroups of one connection: one Workgroup per JID and one
 * message listener that passes queue news and invitations of any workgroup to the listeners.
 * <p>Wire form (W = a workgroup JID appKey_skill@workgroup.domain, ns = http://jabber.org/protocol/workgroup):
 * <ul>
 * <li>join queue: IQ set to W, {@code <join-queue xmlns=ns type="1|2|3" [appChannel=".."] [userID=".."]>
 * <queue-notifications/><value name="username">full JID</value>(one value per user-data entry)
 * [<userInfo>text</userInfo>]</join-queue>}; type 1 transfer, 2 human agent, 3 robot. The result is
 * empty (queued), or carries {@code <robot xmlns="jx:mcs:robot" username="robot JID" nickname=".."/>}
 * when a robot serves the user; refusals are IQ errors (see WorkgroupSessionManager).</li>
 * <li>depart queue: IQ set to W, {@code <depart-queue xmlns=ns/>} (smack-legacy DepartQueuePacket).</li>
 * <li>queue news: messages from W with {@code <queue-status xmlns=ns><position>n</position><time>s</time></queue-status>}
 * or {@code <depart-queue xmlns=ns/>}.</li>
 * <li>invitation: a message from the session room (sessionId@wkgroup.domain) carrying
 * {@code <x xmlns="http://jabber.org/protocol/muc#user"><invite from=W><reason>type</reason></invite></x>};
 * the reason is the invitation's type ("recall" for a session that is already running).</li>
 * <li>leaving a session room (MultiUserChat): endSession sends an unavailable presence to room/nick
 * with status "xEnd", leaveOut the same with status "xOut"; each is followed by Smack's plain
 * unavailable presence.</li>
 * </ul>
 */
public final class WorkGroupManager extends Manager {

    private static final String NAMESPACE = "http://jabber.org/protocol/workgroup";
    private static final Map<XMPPConnection, WorkGroupManager> INSTANCES = new WeakHashMap<XMPPConnection, WorkGroupManager>();

    private final Map<String, Workgroup> workgroups = new HashMap<String, Workgroup>();
    private final CopyOnWriteArrayList<WorkgroupInvitationListener> invitationListeners = new CopyOnWriteArrayList<WorkgroupInvitationListener>();
    private final CopyOnWriteArrayList<WorkGroupQueueListener> queueListeners = new CopyOnWriteArrayList<WorkGroupQueueListener>();

    /**
     * Registered once in the constructor as an asynchronous listener, so these callbacks run on
     * Smack's listener threads rather than on the thread that sent anything.
     */
    private final StanzaListener messageListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            // The MESSAGE filter the listener was registered with guarantees this cast.
            Message message = (Message) stanza;
            QueueUpdate update = message.getExtension(QueueUpdate.ELEMENT_NAME, QueueUpdate.NAMESPACE);
            // Departure is tested first, so a message carrying both depart-queue and queue-status
            // is reported only as a departure.
            if (message.hasExtension("depart-queue", NAMESPACE)) {
                for (WorkGroupQueueListener listener : queueListeners) {
                    listener.departedQueue(XmppStringUtils.parseBareJid(message.getFrom()));
                }
            } else if (update != null) {
                // The bare JID drops any resource, so listeners see the workgroup JID without one.
                String from = XmppStringUtils.parseBareJid(message.getFrom());
                for (WorkGroupQueueListener listener : queueListeners) {
                    // -1 marks a field absent from the status. Example: <position>3</position>
                    // alone calls queuePositionUpdated(W, 3) and skips the wait time.
                    if (update.getPosition() != -1) {
                        listener.queuePositionUpdated(from, update.getPosition());
                    }
                    if (update.getRemaingTime() != -1) {
                        listener.queueWaitTimeUpdated(from, update.getRemaingTime());
                    }
                }
            } else {
                // Every other message, ordinary chat included, is tested for an invitation, and
                // this client's own JID is named as the invitee.
                WorkgroupInvitation invitation = invitationFrom(connection().getUser(), message);
                if (invitation != null) {
                    for (WorkgroupInvitationListener listener : invitationListeners) {
                        listener.invitationReceived(invitation);
                    }
                }
            }
        }
    };

    private WorkGroupManager(XMPPConnection connection) {
        super(connection);
        // Only getInstanceFor calls this, so each cached manager has added exactly one message
        // listener to its connection.
        connection.addAsyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE);
    }

    public static synchronized WorkGroupManager getInstanceFor(XMPPConnection connection) {
        WorkGroupManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new WorkGroupManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /** The same Workgroup for the same JID. */
    public synchronized Workgroup getWorkgroup(String workgroupJid) {
        // One object per JID matters because Workgroup holds the departFromServer flag, and a
        // fresh object would start with it false.
        Workgroup workgroup = workgroups.get(workgroupJid);
        if (workgroup == null) {
            workgroup = new Workgroup(this, workgroupJid);
            workgroups.put(workgroupJid, workgroup);
        }
        return workgroup;
    }

    public void addInvitationListener(WorkgroupInvitationListener listener) {
        // addIfAbsent makes a repeated add a no-op, so a listener is never called twice for one
        // message.
        invitationListeners.addIfAbsent(listener);
    }

    public void removeInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.remove(listener);
    }

    public void addWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.addIfAbsent(listener);
    }

    public void removeWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.remove(listener);
    }

    XMPPConnection getConnection() {
        return connection();
    }

    /**
     * Returns the live list itself; Workgroup iterates it to send joinedQueue.
     */
    List<WorkGroupQueueListener> getQueueListeners() {
        return queueListeners;
    }

    /**
     * The invitation a message carries when it is a room invite sent on behalf of a workgroup
     * (inviter on a "workgroup." domain), else null. The room's local part is the session id.
     */
    static WorkgroupInvitation invitationFrom(String user, Message message) {
        // Returns null unless the message has a MUC user extension with an invite.
        MUCUser mucUser = MUCUser.from(message);
        MUCUser.Invite invite = mucUser == null ? null : mucUser.getInvite();
        if (invite == null || !XmppStringUtils.parseDomain(invite.getFrom()).startsWith("workgroup.")) {
            return null;
        }
        String room = XmppStringUtils.parseBareJid(message.getFrom());
        return new WorkgroupInvitation(user, room, XmppStringUtils.parseBareJid(invite.getFrom()),
                XmppStringUtils.parseLocalpart(room), message.getBody(), message.getFrom(), invite.getReason());
    }
}
