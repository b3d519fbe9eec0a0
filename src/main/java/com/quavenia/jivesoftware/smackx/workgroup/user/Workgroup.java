/*
 * Sends a workgroup's join-queue and depart-queue requests over the manager's connection and
 * blocks for each reply. A join not answered by a robot is announced to the manager's queue
 * listeners. Departures are announced only when the server's depart-queue message reaches the
 * manager. The departFromServer flag lives in this object and is set from outside, which is why
 * the manager keeps one instance per JID.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;

import java.util.Map;

/**
 * One customer-service workgroup (appKey_skill@workgroup.domain) as the user sees it: joining and
 * leaving its queue. Got from WorkGroupManager.getWorkgroup, one object per JID; wire form there.
 */
public class Workgroup {

    private static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

    private final WorkGroupManager manager;
    private final String workgroupJid;
    /** Set once the first depart-queue of the current request has been seen. */
    private volatile boolean departFromServer;

    Workgroup(WorkGroupManager manager, String workgroupJid) {
        this.manager = manager;
        this.workgroupJid = workgroupJid;
    }

    /** Closes the current request: the next join starts a fresh queue entry. */
    public void setRequestAccepted() {
        // Has the same effect as setDepartFromServer(false).
        departFromServer = false;
    }

    public boolean isDepartFromServer() {
        return departFromServer;
    }

    public void setDepartFromServer(boolean departFromServer) {
        this.departFromServer = departFromServer;
    }

    /**
     * Sends join-queue and returns the server's result: a RobotIQ when a robot serves the user,
     * otherwise the (empty) result of a queue entry, which the queue listeners hear as joinedQueue.
     */
    public IQ joinQueue(Map<String, String> userData, String userID, int type, String appChannel, String userInfo) throws XMPPException, SmackException {
        XMPPConnection connection = manager.getConnection();
        // nextResultOrThrow waits for the reply and throws on an IQ error, or when no reply comes
        // within the connection's timeout.
        IQ result = connection.createPacketCollectorAndSend(new JoinQueue(workgroupJid, userData, userID, type, appChannel, userInfo)).nextResultOrThrow();
        // A plain queued result has no child element, so its name is null and the listeners still
        // get joinedQueue; only a robot child skips it.
        if (!"robot".equals(result.getChildElementName())) {
            // Listeners run on the calling thread, after the reply has arrived.
            for (WorkGroupQueueListener listener : manager.getQueueListeners()) {
                listener.joinedQueue(workgroupJid);
            }
        }
        return result;
    }

    public void departQueue() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // No departedQueue fires here; listeners hear of the departure when the workgroup sends
        // its depart-queue message.
        manager.getConnection().createPacketCollectorAndSend(new DepartQueuePacket(workgroupJid)).nextResultOrThrow();
    }

    private static final class JoinQueue extends IQ {
        private final Map<String, String> userData;
        private final String userID;
        private final int queueType;
        private final String appChannel;
        private final String userInfo;

        JoinQueue(String workgroupJid, Map<String, String> userData, String userID, int queueType, String appChannel, String userInfo) {
            super("join-queue", NAMESPACE);
            setTo(workgroupJid);
            setType(Type.set);
            this.userData = userData;
            this.userID = userID;
            this.queueType = queueType;
            this.appChannel = appChannel;
            this.userInfo = userInfo;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // Example: type 2, appChannel null, userData {username: "u@h/r"} and no userID or
            // userInfo give type="2", then <queue-notifications/><value
            // name="username">u@h/r</value>; the opt calls leave null pieces out.
            xml.attribute("type", queueType);
            xml.optAttribute("appChannel", appChannel);
            xml.optAttribute("userID", userID);
            xml.rightAngleBracket();
            xml.emptyElement("queue-notifications");
            // userData must not be null. Value elements follow the map's iteration order, and
            // their text is escaped.
            for (Map.Entry<String, String> entry : userData.entrySet()) {
                xml.halfOpenElement("value").attribute("name", entry.getKey()).rightAngleBracket();
                xml.escape(entry.getValue()).closeElement("value");
            }
            xml.optElement("userInfo", userInfo);
            return xml;
        }
    }
}
