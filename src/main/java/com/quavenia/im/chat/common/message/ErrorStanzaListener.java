/*
 * Forwards each error stanza's id and error to the MessageCallback it was built with, so the
 * failed outgoing message can be matched by its id.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.MessageChatManager;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Error replies to messages this client sent: the server bounces the message with its id and the
 * stanza error, which MessageCallback.onError turns into the message's failure.
 */
public class ErrorStanzaListener implements StanzaListener {

    private final MessageChatManager.MessageCallback callback;

    public ErrorStanzaListener(MessageChatManager chatManager, MessageChatManager.MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void processPacket(Stanza stanza) {
        callback.onError(stanza.getStanzaId(), stanza.getError());
    }
}
