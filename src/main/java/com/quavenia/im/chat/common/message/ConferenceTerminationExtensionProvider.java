/*
 * Parses a conference termination element into a JXConferenceTerminationExtension, copying the
 * text of its reason and id children while walking parser events to the element's own closing tag.
 * Other children are ignored, and an absent child leaves its setter uncalled.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会议终止消息解析
 */
public class ConferenceTerminationExtensionProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        JXConferenceTerminationExtension conferenceTerminationExtension = new JXConferenceTerminationExtension();

        COMPOSE_OVER:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        // A repeated reason or id child overwrites the earlier text, so the last
                        // one wins.
                        case "reason": {
                            conferenceTerminationExtension.setReason(parser.nextText());
                            break;
                        }
                        case "id": {
                            conferenceTerminationExtension.setConferenceId(parser.nextText());
                            break;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Child end tags sit deeper than initialDepth, so only the termination
                    // element's closing tag ends the loop.
                    if (parser.getDepth() == initialDepth) {
                        break COMPOSE_OVER;
                    }
                    break;
                }
            }
        }
        return conferenceTerminationExtension;
    }
}
