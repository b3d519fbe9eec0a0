/*
 * Parses a conference extension element into a JXConferenceExtension by walking parser events to
 * the element's own closing tag. The single-valued children caller, id, type and single go
 * straight to setters, while repeated m and p children are collected into two lists that are
 * attached only after the loop ends.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会议扩展解析
 */
public class ConferenceExtensionProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        JXConferenceExtension conferenceExtension = new JXConferenceExtension();
        // Member and participant lists keep document order and duplicates; they are always set, so
        // with no m or p children the extension gets empty lists, not null.
        List<String> conferenceMembers = new ArrayList<>();
        List<String> conferenceParticipants = new ArrayList<>();


        COMPOSE_OVER:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        case "caller": {
                            conferenceExtension.setCaller(parser.nextText());
                            break;
                        }
                        case "m": {
                            conferenceMembers.add(parser.nextText());
                            break;
                        }
                        case "id": {
                            conferenceExtension.setConferenceId(parser.nextText());
                            break;
                        }
                        case "type": {
                            conferenceExtension.setCallType(parser.nextText());
                            break;
                        }
                        case "p": {
                            conferenceParticipants.add(parser.nextText());
                            break;
                        }
                        case "single": {
                            // The single value is stored as the raw text, with no conversion.
                            conferenceExtension.setSingle(parser.nextText());
                            break;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Reaching the end tag at initialDepth means the whole conference element has
                    // been read.
                    if (parser.getDepth() == initialDepth) {
                        break COMPOSE_OVER;
                    }
                    break;
                }
            }
        }

        // Setting the lists after parsing means the setters receive them already complete.
        conferenceExtension.setMembers(conferenceMembers);
        conferenceExtension.setParticipants(conferenceParticipants);
        return conferenceExtension;
    }
}
