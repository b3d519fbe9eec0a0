/*
 * Stateless Smack extension that always serializes to the same empty hidden element in namespace
 * jx:mcs:hidden.
 */
package com.quavenia.im.chat.mcs.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * {@code <hidden xmlns="jx:mcs:hidden"/>}: marks the body-less message the user sends into a session
 * room right after joining it; agents do not show it.
 */
public final class HiddenExtension implements ExtensionElement {

    public String getElementName() {
        return "hidden";
    }

    public String getNamespace() {
        return "jx:mcs:hidden";
    }

    public CharSequence toXML() {
        // The builder opens the element with its namespace, and closeEmptyElement ends it as
        // self-closing, with no attributes or text.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }
}
