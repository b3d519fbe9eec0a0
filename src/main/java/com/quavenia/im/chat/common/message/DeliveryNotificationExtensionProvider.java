/*
 * Parses the server's delivery-notification element into a generic DefaultExtensionElement, so the
 * acknowledged message id can be read by child name.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's receipt for a message it accepted from this client, sent back in a normal message:
 * {@code <delivery-notification xmlns="jx:message:receipt"><id>messageId</id></delivery-notification>}.
 * Each child becomes a value of the DefaultExtensionElement (getValue("id")).
 */
public class DeliveryNotificationExtensionProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {
        DefaultExtensionElement notification = new DefaultExtensionElement(parser.getName(), parser.getNamespace());
        // The loop ends only at the end tag at initialDepth, the notification's own; a child's end
        // tag sits one level deeper and does not stop it. For <id>m1</id>, the value "id" becomes
        // "m1".
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // nextText requires the child to hold only text; a child with nested elements
                // makes it throw XmlPullParserException.
                notification.setValue(parser.getName(), parser.nextText());
            }
        }
        return notification;
    }
}
