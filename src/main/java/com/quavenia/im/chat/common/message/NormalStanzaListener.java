/*
 * Turns receipts on incoming normal messages into MessageCallback calls, each carrying the id of
 * the message this client sent. The three checks are independent, so one stanza can trigger
 * several callbacks.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.manager.MessageChatManager;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;

/**
 * Receipts for messages this client sent, all in normal messages: the server's delivery-notification
 * and the peer's XEP-0184 received -> onReceived, the peer's jabber:x:event delivered / displayed ->
 * onDelivered / onDisplayed.
 */
public class NormalStanzaListener implements StanzaListener {

    private final MessageChatManager.MessageCallback callback;

    public NormalStanzaListener(MessageChatManager.MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void processPacket(Stanza stanza) {
        // The cast throws ClassCastException for any stanza that is not a Message.
        Message message = (Message) stanza;
        DefaultExtensionElement notification = message.getExtension("delivery-notification", "jx:message:receipt");
        if (notification != null) {
            // The server's notification names the sent message in its id element.
            callback.onReceived(notification.getValue("id"));
        }
        // from returns null when the stanza carries no XEP-0184 receipt; a stanza with both kinds
        // of receipt calls onReceived twice.
        DeliveryReceipt receipt = DeliveryReceipt.from(message);
        if (receipt != null) {
            callback.onReceived(receipt.getId());
        }
        MessageEvent event = message.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
        // Event requests, which ask this client to report events, are ignored; only reports are
        // handled, and one report can be both delivered and displayed.
        if (event != null && !event.isMessageEventRequest()) {
            if (event.isDelivered()) {
                callback.onDelivered(event.getStanzaId());
            }
            if (event.isDisplayed()) {
                callback.onDisplayed(event.getStanzaId());
            }
        }
    }
}
