/*
 * Parses a conference action notice into a JXConferenceActionExtension by walking parser events to
 * the element's closing tag, copying the text of username, id and event children into the matching
 * setters. Unknown children are skipped, and a missing child leaves its setter uncalled.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会议操作通知扩展解析
 */
public class ConferenceActionExtensionProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        JXConferenceActionExtension conferenceActionExtension = new JXConferenceActionExtension();


        COMPOSE_OVER:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // If a child name repeats, each later text overwrites the earlier one, so the
                    // last occurrence wins.
                    switch (parser.getName()) {
                        case "username": {
                            conferenceActionExtension.setUsername(parser.nextText());
                            break;
                        }
                        case "id": {
                            conferenceActionExtension.setConferenceId(parser.nextText());
                            break;
                        }
                        case "event": {
                            conferenceActionExtension.setEvent(parser.nextText());
                            break;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // The loop stops only on the end tag at initialDepth, which is the action
                    // element's own closing tag; end tags of children are deeper.
                    if (parser.getDepth() == initialDepth) {
                        break COMPOSE_OVER;
                    }
                    break;
                }
            }
        }
        return conferenceActionExtension;
    }
}
