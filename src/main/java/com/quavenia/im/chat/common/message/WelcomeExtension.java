/*
 * Dataless welcome marker extension, written as an empty sp element in the urn:xmpp:wkg:welcome
 * namespace. The nested provider returns a new instance without reading anything from the parser,
 * so the element being present is the only information it carries.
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
 * 欢迎语扩展
 */
public final class WelcomeExtension implements ExtensionElement {

	/**
	 * 获取扩展的XML名
	 */
	public final String getElementName() {
		return "sp";
	}

	/**
	 * 获取XML内容
	 */
	public final CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		xml.closeElement(getElementName());
		return xml;
	}

	/**
	 * 获取扩展的命名空间
	 */
	public final String getNamespace() {
		return "urn:xmpp:wkg:welcome";
	}

	public static final class WelcomeExtensionProvider extends ExtensionElementProvider {

		@Override
		public final Element parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException, SmackException {
			// No attributes or children are read, so any content of the element is not kept.
			return new WelcomeExtension();
		}
	}
}
