package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.mcs.packet.LeaveWordExtension;
import com.quavenia.im.chat.mcs.packet.RobotIQ;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Extension providers of MessageChatManager and WorkgroupSessionManager on real stanzas. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionProvidersTest {

    @BeforeClass
    public static void registerProviders() throws Exception {
        Class.forName("com.quavenia.im.chat.manager.MessageChatManager");
        Class.forName("com.quavenia.im.chat.manager.WorkgroupSessionManager");
    }

    private static Message parse(String children) throws Exception {
        return (Message) PacketParserUtils.parseStanza("<message xmlns='jabber:client'>" + children + "</message>");
    }

    @Test
    public void timestampFamily() throws Exception {
        String[] notices = {"xInvite", "xLeave", "xDestory", "xKick", "xOutCast", "xNickname"};
        StringBuilder xml = new StringBuilder("<ts xmlns='urn:xmpp:timestamp'>1700000000000</ts>");
        for (int i = 0; i < notices.length; i++) {
            xml.append("<ts xmlns='urn:xmpp:").append(notices[i]).append("'>").append(i).append("</ts>");
        }
        xml.append("<ts xmlns='urn:xmpp:xUnSubscribed'/><ts xmlns='urn:xmpp:xWorkGroupName' workGroupDisplayName='Sales'/>");
        Message message = parse(xml.toString());

        assertEquals(1700000000000L, DelayTimestampExtension.timeOf(message));
        for (int i = 0; i < notices.length; i++) {
            DelayTimestampExtension notice = message.getExtension("ts", "urn:xmpp:" + notices[i]);
            assertEquals(String.valueOf(i), notice.getTimestamp());
        }
        assertTrue(message.getExtension("ts", "urn:xmpp:xUnSubscribed") instanceof TimestampExtension);
        WorkGroupNameExtension name = message.getExtension("ts", "urn:xmpp:xWorkGroupName");
        assertEquals("Sales", name.getWorkGroupDisplayName());
    }

    @Test
    public void receiptAndChatroom() throws Exception {
        Message message = parse("<delivery-notification xmlns='jx:message:receipt'><id>sent-7</id></delivery-notification>"
                + "<chatroom xmlns='jx:message:chatroom'><type>chatroom</type></chatroom>");

        DefaultExtensionElement receipt = message.getExtension("delivery-notification", "jx:message:receipt");
        assertEquals("sent-7", receipt.getValue("id"));
        assertEquals("chatroom", ((ChatroomExtension) message.getExtension("chatroom", "jx:message:chatroom")).getType());
    }

    @Test
    public void customerService() throws Exception {
        Message message = parse("<robot xmlns='jx:mcs:robot' action='joinQueue'/><sp xmlns='urn:xmpp:wkg:welcome'/>"
                + "<offlineReception xmlns='jx:mcs:offlineReception' prompt='later'/>"
                + "<text xmlns='jx:agent:leaveMessage'>note</text>"
                + "<ts xmlns='urn:xmpp:session'>42</ts><leaveword xmlns='jx:mcs:leaveword'/>");
        RobotIQ iq = (RobotIQ) PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result'><robot xmlns='jx:mcs:robot' username='r@h'/></iq>");

        assertEquals("joinQueue", ((RobotExtension) message.getExtension("robot", "jx:mcs:robot")).getAction());
        assertTrue(message.getExtension("sp", "urn:xmpp:wkg:welcome") instanceof WelcomeExtension);
        OfflineReceptionExtension offline = message.getExtension("offlineReception", "jx:mcs:offlineReception");
        assertEquals("later", offline.getPrompt());
        assertEquals("note", ((LeaveMessageExtension) message.getExtension("text", "jx:agent:leaveMessage")).getText());
        assertEquals("42", ((DefaultExtensionElement) message.getExtension("ts", "urn:xmpp:session")).getValue("ts"));
        assertTrue(message.getExtension("leaveword", "jx:mcs:leaveword") instanceof LeaveWordExtension);
        assertEquals("r@h", iq.robotUsername);
    }

    @Test
    public void conferenceRoundTrip() throws Exception {
        // Registered by MessageChatManager only with an audio/video module.
        ProviderManager.addExtensionProvider("participants", "jx:groupchat:conference", new ConferenceExtensionProvider());
        ProviderManager.addExtensionProvider("item", "jx:conference:member", new ConferencePtcptExtensionProvider());
        ProviderManager.addExtensionProvider("termination", "jx:groupchat:conference", new ConferenceTerminationExtensionProvider());
        ProviderManager.addExtensionProvider("action", "jx:groupchat:conference", new ConferenceActionExtensionProvider());
        String[] elements = {"<participants xmlns='jx:groupchat:conference'><caller>bob</caller><id>c1</id>"
                + "<type>video</type><single>true</single><m>bob</m><m>amy</m><p>bob</p></participants>",
                "<item xmlns='jx:conference:member'>amy</item>",
                "<termination xmlns='jx:groupchat:conference'><reason>hangup</reason><id>c1</id></termination>",
                "<action xmlns='jx:groupchat:conference'><username>amy</username><id>c1</id><event>join</event></action>"};
        Message message = parse(String.join("", elements));

        for (String element : elements) {
            String name = element.substring(1, element.indexOf(' '));
            String namespace = element.substring(element.indexOf('\'') + 1, element.indexOf("'>"));
            assertEquals(element, message.getExtension(name, namespace).toXML().toString());
        }
    }
}
