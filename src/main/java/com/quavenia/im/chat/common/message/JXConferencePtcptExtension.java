/*
 * Builds a conference member item whose text content is a single username.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 会议成员: item/jx:conference:member whose text is the member's username.
 */
public class JXConferencePtcptExtension implements ExtensionElement {

    private String username;

    @Override
    public String getElementName() {
        return "item";
    }

    @Override
    public String getNamespace() {
        return "jx:conference:member";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // With no username the element is written with no text; otherwise the name is XML-escaped
        // as the element's text.
        if (username != null) {
            xml.escape(username);
        }
        xml.closeElement(this);
        return xml;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
