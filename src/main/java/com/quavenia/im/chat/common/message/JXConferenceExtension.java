/*
 * Builds the conference participants element: the single-valued fields become optional children
 * and the two lists become repeated elements.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议扩展: participants/jx:groupchat:conference with caller, id, type, single, m (member) and p
 * (participant) children, as ConferenceExtensionProvider reads them.
 */
public class JXConferenceExtension implements ExtensionElement {

    private String caller;
    private String conferenceId;
    private String callType;
    private String single;
    /**
     * Both lists start empty, so an instance whose list setters were never called serialises with
     * no m or p children; the setters replace the lists rather than adding to them.
     */
    private List<String> members = new ArrayList<>();
    private List<String> participants = new ArrayList<>();

    @Override
    public String getElementName() {
        return "participants";
    }

    @Override
    public String getNamespace() {
        return "jx:groupchat:conference";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("caller", caller);
        xml.optElement("id", conferenceId);
        xml.optElement("type", callType);
        xml.optElement("single", single);
        // Writes one m per member, then one p per participant, in list order. Members [a, b] and
        // participants [a] give m a, m b, then p a.
        for (String member : members) {
            xml.element("m", member);
        }
        for (String participant : participants) {
            xml.element("p", participant);
        }
        xml.closeElement(this);
        return xml;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setSingle(String single) {
        this.single = single;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }
}
