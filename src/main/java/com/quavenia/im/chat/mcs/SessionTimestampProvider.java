/*
 * Smack calls parse at the ts start tag. nextText reads the text content and stops on the end tag.
 * The text is kept as it came, unconverted, under the value name "ts" of a ts element in
 * urn:xmpp:session.
 */
package com.quavenia.im.chat.mcs;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the server's session time stamp {@code <ts xmlns="urn:xmpp:session">millis</ts>} into an
 * element whose value "ts" is that text.
 */
public final class SessionTimestampProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        DefaultExtensionElement timestamp = new DefaultExtensionElement("ts", "urn:xmpp:session");
        timestamp.setValue("ts", parser.nextText());
        return timestamp;
    }
}
