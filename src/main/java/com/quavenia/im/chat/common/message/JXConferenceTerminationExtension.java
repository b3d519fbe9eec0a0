/*
 * Builds the element that ends a conference, carrying the reason and the conference id.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 会议终止: termination/jx:groupchat:conference with reason and id children.
 */
public class JXConferenceTerminationExtension implements ExtensionElement {

    private String reason;
    private String conferenceId;

    @Override
    public String getElementName() {
        return "termination";
    }

    @Override
    public String getNamespace() {
        return "jx:groupchat:conference";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // reason is written before id, and either is left out when null; with both null the
        // element has no children.
        xml.optElement("reason", reason);
        xml.optElement("id", conferenceId);
        xml.closeElement(this);
        return xml;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
