/*
 * Turns a chatroom extension element into a ChatroomExtension by walking pull-parser events until
 * the element's own closing tag, keeping the text of a type child and skipping any other child.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析聊天室消息
 */
public final class ChatroomExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ChatroomExtension extension = new ChatroomExtension();
        COMPOSE_OVER:
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        case "type": {
                            // nextText leaves the parser on the type element's end tag, so that
                            // tag is consumed here and never reaches the END_TAG branch.
                            extension.setType(parser.nextText());
                            break;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Only the end tag at the starting depth closes the extension; deeper end tags
                    // just continue the loop.
                    if (parser.getDepth() == initialDepth) {
                        break COMPOSE_OVER;
                    }
                    break;
                }
            }
        }
        return extension;
    }
}
