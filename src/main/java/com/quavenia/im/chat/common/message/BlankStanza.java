/*
 * A Stanza whose XML form is a single space, carrying no element.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.Stanza;

/**
 * 内容为空白的Stanza
 */
public final class BlankStanza extends Stanza {
    @Override
    public CharSequence toXML() {
        return " ";
    }
}
