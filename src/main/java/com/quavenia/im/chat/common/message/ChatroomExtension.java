/*
 * Message extension that marks a message as coming from a chatroom. It is written as a chatroom
 * element in the jx:message:chatroom namespace with one type child, and ChatroomExtensionProvider
 * stores the received type text through setType.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 消息扩展，表明此消息来源于聊天室。
 */
public final class ChatroomExtension implements ExtensionElement {

    private String type;

    /**
     * 获取扩展的XML名
     */
    public final String getElementName() {
        return "chatroom";
    }

    /**
     * 获取XML内容
     */
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Writes the ChatroomType constant's name rather than the type field, so the output is the
        // same whatever setType received.
        xml.optElement("type", ChatroomType.chatroom.name());
        xml.closeElement(getElementName());
        return xml;
    }

    /**
     * 获取扩展的命名空间
     */
    public final String getNamespace() {
        return "jx:message:chatroom";
    }

    public enum ChatroomType {
        chatroom
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
