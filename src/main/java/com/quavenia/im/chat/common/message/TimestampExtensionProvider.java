/*
 * Parses a timestamp extension by skipping every event inside it until its closing tag and
 * returning an empty TimestampExtension, since the extension holds no data.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 时间戳扩展解析
 */
public final class TimestampExtensionProvider extends ExtensionElementProvider {

	@Override
	public final Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		final TimestampExtension timestampExtension= new TimestampExtension();
		outerloop: while (true) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.END_TAG:
				// Child start tags are ignored; the end tag at initialDepth is the extension's
				// own, and stopping there leaves the parser positioned on it.
				if (parser.getDepth() == initialDepth) {
					break outerloop;
				}
				break;
			case XmlPullParser.START_TAG:
				break;
			}
		}
		return timestampExtension;
	}
}
