/*
 * Parses a participant element into a JXConferencePtcptExtension whose username is the element's
 * text content.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.util.log.JXLog;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConferencePtcptExtensionProvider extends ExtensionElementProvider {
    private final String elementName = "ptcpt";
    private static JXConferencePtcptExtension parseParticipant( XmlPullParser parser) throws
            XmlPullParserException, IOException, SmackException {
        JXConferencePtcptExtension ptcpt = new JXConferencePtcptExtension();

        try {
            // nextText reads the text of the element the parser starts on and leaves the parser on
            // its end tag; on any exception the error is logged and the extension is returned
            // without a username.
            ptcpt.setUsername(parser.nextText());
        }catch (Exception e){
            JXLog.e(JXLog.Module.conference,"ptcpt","parse",e.getMessage(),e);
        }

        return ptcpt;
    }

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseParticipant(parser);
    }
}
