/*
 * Builds a customer-service chat-state stanza and sends it into a multi-user chat room without
 * storing it; the singleton itself holds no state.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

/**
 * Customer-service messages that are not stored: the user's chat state sent into the session room.
 */
final class McsMessageManager {

    private static final McsMessageManager instance = new McsMessageManager();

    private McsMessageManager() {
    }

    static McsMessageManager getInstance() {
        return instance;
    }

    /**
     * A groupchat message to the room: the chat-state message as JSON body plus the XEP-0085 element
     * named after the state ({@code <composing xmlns="http://jabber.org/protocol/chatstates"/>}, also
     * "recording" and "gone"). A failure is only logged.
     */
    void sendChatState(MultiUserChat muc, TextMessage message, String state) {
        try {
            Message packet = new Message(muc.getRoom(), Message.Type.groupchat);
            // The stanza id is the message's own id, which ties the sent packet to the TextMessage
            // it came from.
            packet.setStanzaId(message.getMessageId());
            packet.setBody(MessageJsonUtil.getJson(message, true));
            // The element name is the state string itself, unchecked, so whatever state the caller
            // passes becomes the element's name.
            packet.addExtension(new DefaultExtensionElement(state, "http://jabber.org/protocol/chatstates"));
            muc.sendMessage(packet);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsMessageManager", "sendChatState", "state=" + state + ", room=" + muc.getRoom(), e);
        }
    }
}
