/*
 * Dataless extension written as an empty ts element in the urn:xmpp:xUnSubscribed namespace;
 * TimestampExtensionProvider yields it when parsing.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 时间戳扩展
 */
public final class TimestampExtension implements ExtensionElement {

	/**
	 * 获取扩展的XML名
	 */
	public final String getElementName() {
		return "ts";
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
		// Together with the element name, this namespace tells it apart from other ts elements.
		return "urn:xmpp:xUnSubscribed";
	}
}
