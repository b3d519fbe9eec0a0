/*
 * Robot marker extension that is written as an empty robot element in the jx:mcs:robot namespace;
 * the nested provider fills the action value from an attribute of incoming elements.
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
 * 机器人信息
 */
public final class RobotExtension implements ExtensionElement {

	private String action;

	/**
	 * 获取扩展的XML名
	 */
	public final String getElementName() {
		return "robot";
	}

	/**
	 * 获取XML内容
	 */
	public final CharSequence toXML() {
		// Output never includes action, so only parsed instances carry one.
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		xml.closeElement(getElementName());
		return xml;
	}

	/**
	 * 获取扩展的命名空间
	 */
	public final String getNamespace() {
		return "jx:mcs:robot";
	}

	public final String getAction(){
		return this.action;
	}

	public static final class RobotExtensionProvider extends ExtensionElementProvider {

		@Override
		public final Element parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException, SmackException {
			RobotExtension extension = new RobotExtension();
			// Takes the unprefixed action attribute from the current start tag, or null if it is
			// absent, and sets the private field from inside the enclosing class.
			extension.action = parser.getAttributeValue("", "action");
			return extension;
		}
	}
}
