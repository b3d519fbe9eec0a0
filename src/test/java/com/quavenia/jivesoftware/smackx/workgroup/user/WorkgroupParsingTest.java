package com.quavenia.jivesoftware.smackx.workgroup.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.mcs.packet.LeaveWordExtension;
import com.quavenia.im.chat.mcs.packet.RobotIQ;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer-service stanzas as the stand-in sends them, read through the SDK's providers. */
@RunWith(RobolectricTestRunner.class)
public class WorkgroupParsingTest {

    private static final String USER = "k_u1@localhost/android";

    @Test
    public void robotResultOfJoinQueue() throws Exception {
        ProviderManager.addIQProvider("robot", "jx:mcs:robot", new RobotIQ.Provider());
        Stanza stanza = PacketParserUtils.parseStanza("<iq type='result' id='j1' from='k_sales@workgroup.localhost' to='"
                + USER + "'><robot xmlns='jx:mcs:robot' username='k_robot@localhost' nickname='Robby'/></iq>");
        RobotIQ robot = (RobotIQ) stanza;
        assertEquals("k_robot@localhost", robot.robotUsername);
        assertEquals("Robby", robot.robotNickname);
        // What RobotIQ writes reads back the same.
        RobotIQ again = (RobotIQ) PacketParserUtils.parseStanza(robot.toXML().toString());
        assertEquals("Robby", again.robotNickname);
    }

    @Test
    public void leaveWordMessage() throws Exception {
        ProviderManager.addExtensionProvider("leaveword", "jx:mcs:leaveword", new LeaveWordExtension.Provider());
        Message message = (Message) PacketParserUtils.parseStanza("<message type='groupchat' from='s1@wkgroup.localhost/agent' to='"
                + USER + "'><body>hi</body><leaveword xmlns='jx:mcs:leaveword'/></message>");
        assertTrue(message.getExtension("leaveword", "jx:mcs:leaveword") instanceof LeaveWordExtension);
        assertEquals("hi", message.getBody());
    }

    @Test
    public void invitationFromWorkgroupCarriesRoomWorkgroupAndType() throws Exception {
        Message message = (Message) PacketParserUtils.parseStanza("<message from='s1@wkgroup.localhost' to='" + USER
                + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite from='k_sales@workgroup.localhost'>"
                + "<reason>recall</reason></invite></x></message>");
        WorkgroupInvitation invitation = WorkGroupManager.invitationFrom(USER, message);
        assertEquals("s1@wkgroup.localhost", invitation.getGroupChatName());
        assertEquals("k_sales@workgroup.localhost", invitation.getWorkgroupName());
        assertEquals("recall", invitation.getType());
        assertEquals("s1", invitation.getSessionID());

        Message groupInvite = (Message) PacketParserUtils.parseStanza("<message from='g1@groupchat.localhost' to='" + USER
                + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite from='k_u2@localhost/android'/></x></message>");
        assertNull(WorkGroupManager.invitationFrom(USER, groupInvite));
    }
}
