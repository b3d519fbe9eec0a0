/*
 * Stateless marker extension for customer-service messages. toXML always writes the empty
 * leaveword element, and the nested Provider turns each received leaveword element back into a new
 * instance.
 */
package com.quavenia.im.chat.mcs.packet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@code <leaveword xmlns="jx:mcs:leaveword"/>}: marks a customer-service message as a left word
 * (留言); its presence is the whole information.
 */
public final class LeaveWordExtension implements ExtensionElement {

    public String getElementName() {
        return "leaveword";
    }

    public String getNamespace() {
        return "jx:mcs:leaveword";
    }

    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }

    public static final class Provider extends ExtensionElementProvider<LeaveWordExtension> {

        @Override
        public LeaveWordExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // The element carries no attributes or text, so nothing is read from the parser. Every
            // parsed element yields an identical, interchangeable instance.
            return new LeaveWordExtension();
        }
    }
}
