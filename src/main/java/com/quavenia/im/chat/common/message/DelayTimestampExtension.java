/*
 * Models the small "ts" element Smack parses for several namespaces and supplies the shared
 * provider that creates it. The provider keeps the namespace each element arrived in, so one class
 * serves both the offline timestamp and the group notices, and listeners tell them apart by
 * getNamespace. timeOf reads only the offline one.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A "ts" element whose text is a time in epoch milliseconds and whose namespace says what it marks:
 * urn:xmpp:timestamp is the server's time of a message delivered late (offline); the group notices
 * urn:xmpp:xInvite, xLeave, xDestory, xKick, xOutCast and xNickname use the same shape.
 */
public final class DelayTimestampExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:timestamp";

    private final String namespace;
    private final String timestamp;

    public DelayTimestampExtension(String namespace, String timestamp) {
        this.namespace = namespace;
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return "ts";
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // The timestamp is written as escaped text content between the opening and closing ts
        // tags.
        xml.escape(timestamp);
        xml.closeElement(this);
        return xml;
    }

    /**
     * The date of a received message: the urn:xmpp:timestamp time when the stanza has one, else now.
     */
    static long timeOf(Stanza stanza) {
        // getExtension matches both element name and namespace, so a stanza that carries only a
        // group-notice ts falls back to the current time.
        DelayTimestampExtension ts = stanza.getExtension("ts", NAMESPACE);
        // Long.parseLong throws NumberFormatException on non-numeric text; both message listeners
        // call this inside their try block.
        return ts == null ? System.currentTimeMillis() : Long.parseLong(ts.getTimestamp());
    }

    /**
     * Parses any "ts" element of this shape, keeping the namespace it arrived in.
     */
    public static class DelayTimestampExtensionProvider extends ExtensionElementProvider<DelayTimestampExtension> {

        @Override
        public DelayTimestampExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {
            String namespace = parser.getNamespace();
            // nextText reads the element's text and leaves the parser on its end tag, where Smack
            // expects it when parse returns.
            return new DelayTimestampExtension(namespace, parser.nextText());
        }
    }
}
