/*
 * Picks the path for an outgoing message: a given Chat always wins, otherwise the chat type
 * selects the room from this sender, ChatroomManager or the group-chat manager. A joined room is
 * sent to at once; an unjoined one goes to MessageChatManager.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import org.jivesoftware.smack.chat.Chat;

/**
 * Puts a JXMessage on the wire: through a Chat (one-to-one, robot) or through its room (group chat,
 * chatroom, customer-service session); subclasses build the stanzas.
 */
abstract class AbstractChatSender {

    /** The customer-service session room of the message. */
    abstract MultiUserChat getMultiUserChat(JXMessage message);

    abstract void sendChatMessage(Chat chat, JXMessage message);

    abstract void sendMucMessage(MultiUserChat chat, JXMessage message);

    /**
     * With a chat the message goes through it; otherwise into its room. A room not joined yet is
     * left to MessageChatManager.joinAndSend, which joins and sends again.
     */
    final void send(Chat chat, JXMessage message) {
        // A non-null chat is used whatever the message's chat type.
        if (chat != null) {
            sendChatMessage(chat, message);
            return;
        }
        // Example: a CHATROOM message with no chat takes ChatroomManager's room for its to
        // address; any type other than CUSTOMER_SERVICE or CHATROOM falls to the group chat.
        MultiUserChat muc = message.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE
                ? getMultiUserChat(message)
                : message.getChatType() == JXMessage.ChatType.CHATROOM
                ? ChatroomManager.getInstance().getMultiUserChat(message.getTo())
                : JXImManager.GroupChat.getInstance().getMultiUserChat(message.getTo());
        if (muc.isJoined()) {
            sendMucMessage(muc, message);
        } else {
            MessageChatManager.getInstance().joinAndSend(muc, message);
        }
    }
}
