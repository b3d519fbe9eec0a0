/*
 * Parses a message carrying the customer-service extensions, plus a robot IQ result, then checks
 * that each extension comes back as its own type with its attributes and text. Loading the two
 * manager classes first runs their static initialisers, which the test relies on to register the
 * providers. Robolectric supplies the Android classes these need.
 */
package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.mcs.packet.LeaveWordExtension;
import com.quavenia.im.chat.mcs.packet.RobotIQ;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer-service extension providers (MessageChatManager, WorkgroupSessionManager) on real stanzas. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionProvidersTest {

    @BeforeClass
    public static void registerProviders() throws Exception {
        // Class.forName initialises the class and runs its static blocks. Without this step the
        // extensions would parse as generic elements and the casts below would fail.
        Class.forName("com.quavenia.im.chat.manager.MessageChatManager");
        Class.forName("com.quavenia.im.chat.manager.WorkgroupSessionManager");
    }

    private static Message parse(String children) throws Exception {
        // Wraps the children in a jabber:client message so PacketParserUtils parses them as one
        // stanza.
        return (Message) PacketParserUtils.parseStanza("<message xmlns='jabber:client'>" + children + "</message>");
    }

    @Test
    public void customerService() throws Exception {
        Message message = parse("<robot xmlns='jx:mcs:robot' action='joinQueue'/><sp xmlns='urn:xmpp:wkg:welcome'/>"
                + "<offlineReception xmlns='jx:mcs:offlineReception' prompt='later'/>"
                + "<text xmlns='jx:agent:leaveMessage'>a &amp; b</text>"
                + "<ts xmlns='urn:xmpp:session'>42</ts><leaveword xmlns='jx:mcs:leaveword'/>");
        // The registered IQ provider turns the robot result into a RobotIQ and copies the username
        // attribute into robotUsername.
        RobotIQ iq = (RobotIQ) PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result'><robot xmlns='jx:mcs:robot' username='r@h'/></iq>");

        assertEquals("joinQueue", ((RobotExtension) message.getExtension("robot", "jx:mcs:robot")).getAction());
        assertTrue(message.getExtension("sp", "urn:xmpp:wkg:welcome") instanceof WelcomeExtension);
        OfflineReceptionExtension offline = message.getExtension("offlineReception", "jx:mcs:offlineReception");
        assertEquals("later", offline.getPrompt());
        LeaveMessageExtension leave = message.getExtension("text", "jx:agent:leaveMessage");
        // Round trip: &amp; decodes to "&" on parse, and toXML escapes it again.
        assertEquals("a & b", leave.getText());
        assertEquals("<text xmlns='jx:agent:leaveMessage'>a &amp; b</text>", leave.toXML().toString());
        // No dedicated provider handles ts, so it comes back as a DefaultExtensionElement whose
        // own text is read under its element name.
        assertEquals("42", ((DefaultExtensionElement) message.getExtension("ts", "urn:xmpp:session")).getValue("ts"));
        assertTrue(message.getExtension("leaveword", "jx:mcs:leaveword") instanceof LeaveWordExtension);
        assertEquals("r@h", iq.robotUsername);
    }
}
