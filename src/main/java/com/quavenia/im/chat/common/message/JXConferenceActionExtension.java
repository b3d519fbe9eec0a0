/*
 * Builds the outgoing conference action element: callers set the three values, and toXML
 * serialises them for the stanza.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 会议操作通知: action/jx:groupchat:conference with username, id and event children.
 */
public class JXConferenceActionExtension implements ExtensionElement {

    private String username;
    private String conferenceId;
    private String event;

    @Override
    public String getElementName() {
        return "action";
    }

    @Override
    public String getNamespace() {
        return "jx:groupchat:conference";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement writes nothing for a null value, so unset fields are left out; with only
        // event set, the element holds a single event child.
        xml.optElement("username", username);
        xml.optElement("id", conferenceId);
        xml.optElement("event", event);
        xml.closeElement(this);
        return xml;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
