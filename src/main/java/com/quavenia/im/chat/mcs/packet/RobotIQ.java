/*
 * IQ carrying a robot's username and nickname as attributes of an empty robot element in
 * jx:mcs:robot. The nested Provider fills the two public fields from a received element.
 * getIQChildElementBuilder writes them back out when the IQ is serialized.
 */
package com.quavenia.im.chat.mcs.packet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The join-queue result when a robot serves the user:
 * {@code <robot xmlns="jx:mcs:robot" username="robot JID" nickname="robot name"/>}.
 */
public final class RobotIQ extends IQ {

    public String robotUsername;
    public String robotNickname;

    public RobotIQ() {
        super("robot", "jx:mcs:robot");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // optAttribute skips a null value, so an IQ with no nickname is written without that
        // attribute.
        xml.optAttribute("username", robotUsername);
        xml.optAttribute("nickname", robotNickname);
        xml.setEmptyElement();
        return xml;
    }

    public static final class Provider extends IQProvider<RobotIQ> {

        @Override
        public RobotIQ parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            RobotIQ iq = new RobotIQ();
            // Attributes are read from the current start tag; a missing attribute leaves its field
            // null.
            iq.robotUsername = parser.getAttributeValue("", "username");
            iq.robotNickname = parser.getAttributeValue("", "nickname");
            return iq;
        }
    }
}
