/*
 * Stores three received messages through one conversation manager and reads them back with a new
 * one, showing that a later session rebuilds conversations and messages from storage.
 * DatabaseHelper.init("alice") runs after the application init and before both managers are made.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Conversations and messages stored as handleIncoming stores them are read back by a fresh manager. */
@RunWith(RobolectricTestRunner.class)
public class ConversationStoreTest {

    /**
     * Builds a delivered incoming single-chat text to alice. barCycle carries the burn setting,
     * and date decides which message is newest.
     */
    private static TextMessage received(String id, String from, String text, int barCycle, long date) {
        TextMessage msg = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, id);
        msg.setContent(text);
        msg.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        msg.setDirect(JXMessage.Direction.RECEIVE);
        msg.setStatus(JXMessage.Status.DELIVERED);
        msg.setFrom(from);
        msg.setTo("alice");
        msg.setBarCycle(barCycle);
        msg.setDate(date);
        return msg;
    }

    @Test
    public void storedConversationsComeBackWithTriggerPreview() {
        JXApplication.getInstance().init(RuntimeEnvironment.getApplication(), "t1#app");
        DatabaseHelper.init("alice");

        JXConversationManagerImpl writer = new JXConversationManagerImpl();
        writer.handleIncoming(received("m1", "bob", "hello", JXMessage.NO_BURN_AFTER_READ, 1000), null);
        writer.handleIncoming(received("m2", "bob", "how are you", JXMessage.NO_BURN_AFTER_READ, 2000), null);
        // carol's only message has a burn cycle of 10, so it is a burn-after-read message.
        writer.handleIncoming(received("m3", "carol", "secret", 10, 3000), null);

        JXConversationManagerImpl reader = new JXConversationManagerImpl();
        reader.loadConversations();
        List<JXConversation> list = reader.getConversations();
        // There is one conversation per sender, so bob's two messages share a single conversation.
        assertEquals(2, list.size());

        JXConversation bob = null, carol = null;
        for (JXConversation c : list) {
            if ("bob".equals(c.getUsername())) bob = c;
            if ("carol".equals(c.getUsername())) carol = c;
        }
        assertNotNull(bob);
        assertNotNull(carol);
        // The preview takes its body and date from the newest message, m2 with date 2000.
        assertEquals("how are you", bob.getBody());
        assertEquals(2000, bob.getDate());
        // A burn-after-read message leaves the preview body empty, although the message itself is
        // stored.
        assertEquals("", carol.getBody());

        List<JXMessage> messages = bob.getMessageList();
        // Messages load oldest first, so m1 comes before m2.
        assertEquals(2, messages.size());
        assertEquals("m1", messages.get(0).getMessageId());
        assertEquals("hello", ((TextMessage) messages.get(0)).getContent());
        assertEquals("bob", messages.get(0).getFrom());
        assertEquals(JXMessage.Direction.RECEIVE, messages.get(0).getDirect());
        assertEquals(JXMessage.Status.DELIVERED, messages.get(1).getStatus());
        assertEquals(10, carol.getMessageList().get(0).getBarCycle());
    }
}
