/*
 * Extension holding a work group name and display name, which the nested provider reads from
 * attributes of an incoming ts element in the urn:xmpp:xWorkGroupName namespace. Values reach it
 * only through parsing or its setters, and toXML produces no XML.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 工作组名称扩展
 */
public final class WorkGroupNameExtension implements ExtensionElement {

	private String workGroupName;
	
	private String workGroupDisplayName;

	/**
	 * 获取扩展的XML名
	 */
	public final String getElementName() {
		// Shares the ts name with TimestampExtension; the namespace is what distinguishes the two.
		return "ts";
	}

	/**
	 * 获取XML内容
	 */
	public final CharSequence toXML() {
		return null;//不需要实现
	}

	/**
	 * 获取扩展的命名空间
	 */
	public final String getNamespace() {
		return "urn:xmpp:xWorkGroupName";
	}

	public final String getWorkGroupName() {
		return workGroupName;
	}

	public final void setWorkGroupName(String workGroupName) {
		this.workGroupName = workGroupName;
	}

	public final String getWorkGroupDisplayName() {
		return workGroupDisplayName;
	}

	public final void setWorkGroupDisplayName(String workGroupDisplayName) {
		this.workGroupDisplayName = workGroupDisplayName;
	}

	public static final class WorkGroupNameExtensionProvider extends ExtensionElementProvider {

		@Override
		public final Element parse(XmlPullParser parser, int initialDepth)
				throws XmlPullParserException, IOException, SmackException {
			WorkGroupNameExtension extension = new WorkGroupNameExtension();
			// Both values come from unprefixed attributes of the current start tag and are null
			// when absent; the parser is not advanced.
			extension.setWorkGroupName(parser.getAttributeValue("", "workGroupName"));
			extension.setWorkGroupDisplayName(parser.getAttributeValue("", "workGroupDisplayName"));
			return extension;
		}
	}
}
