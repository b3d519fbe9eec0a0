/*
 * Offline reception marker extension. It is written as an empty offlineReception element in the
 * jx:mcs:offlineReception namespace, while the nested provider reads an optional prompt attribute
 * from incoming elements.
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
 * 离线接待扩展
 */
public final class OfflineReceptionExtension implements ExtensionElement {

	private String prompt;

	/**
	 * 获取扩展的XML名
	 */
	public final String getElementName() {
		return "offlineReception";
	}

	/**
	 * 获取XML内容
	 */
	public final CharSequence toXML() {
		// The prompt is not written, so it exists only on parsed instances.
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		xml.closeElement(getElementName());
		return xml;
	}

	/**
	 * 获取扩展的命名空间
	 */
	public final String getNamespace() {
		return "jx:mcs:offlineReception";
	}

	public final String getPrompt(){
		return this.prompt;
	}

	public static final class OfflineReceptionExtensionProvider extends ExtensionElementProvider {

		@Override
		public final Element parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException, SmackException {
			OfflineReceptionExtension extension = new OfflineReceptionExtension();
			// Reads the unprefixed prompt attribute from the start tag the parser is on;
			// XmlPullParser returns null when the attribute is absent. The private field is set
			// directly because the provider is nested in this class.
			extension.prompt = parser.getAttributeValue("", "prompt");
			return extension;
		}
	}
}
