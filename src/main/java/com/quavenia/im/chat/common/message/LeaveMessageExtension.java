/*
 * Extension that carries one text string, written as a text element in the jx:agent:leaveMessage
 * namespace with the string as its body. The nested provider rebuilds it from incoming XML by
 * taking the element's text content, so a parsed instance and a constructed one hold the same kind
 * of value.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 引导留言文本扩展
 */
public final class LeaveMessageExtension implements ExtensionElement {
    private String text;

    /**
     * Leaves text null, so getText then returns null.
     */
    public LeaveMessageExtension(){}

    public LeaveMessageExtension(String text){
        this.text = text;
    }

    /**
     * 获取扩展的XML名
     */
    public final String getElementName() {
        return "text";
    }

    /**
     * 获取XML内容
     */
    public final CharSequence toXML() {
        // Writes the text, escaped for XML, as the body between the opening and closing text tags.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.escape(this.text);
        xml.closeElement(getElementName());
        return xml;
    }

    /**
     * 获取扩展的命名空间
     */
    public final String getNamespace() {
        return "jx:agent:leaveMessage";
    }


    /**
     * Returns the text exactly as given or parsed, not escaped; escaping happens only in toXML.
     */
    public final String getText(){
        return this.text;
    }

    public static final class LeaveMessageExtensionProvider extends ExtensionElementProvider {

        private static LeaveMessageExtension parseText(XmlPullParser parser) throws XmlPullParserException, IOException {
            // nextText returns the element's text and stops on its end tag, which is the
            // extension's own closing tag, so no loop over events is needed here.
            String text = parser.nextText();
            LeaveMessageExtension leaveMessageExtension;
            try {
                leaveMessageExtension = new LeaveMessageExtension(text);
            } catch (NumberFormatException e) {
                leaveMessageExtension = new LeaveMessageExtension();
                e.printStackTrace();
            }
            return leaveMessageExtension;
        }

        @Override
        public final Element parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            return parseText(parser);

        }
    }
}
