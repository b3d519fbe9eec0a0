/*
 * A single handler, created lazily and bound to the main looper, so burns posted from any thread
 * run one at a time on the main thread.
 */
package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

/**
 * Burns burn-after-read messages on the main thread. Message BURN carries the message id: its
 * attachment is deleted, it is marked burned and stored, and MESSAGE_BURNED is published.
 */
final class BurnHandler extends Handler {
    static final int BURN = 17;

    private static BurnHandler instance;

    private BurnHandler() {
        super(Looper.getMainLooper());
    }

    static synchronized BurnHandler getInstance() {
        if (instance == null) {
            instance = new BurnHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != BURN) {
            return;
        }
        // msg.obj must be the message id as a String; anything else makes the cast throw.
        JXMessage message = MessageChatManager.getInstance().getMessageById((String) msg.obj);
        // An unknown or already burned message is logged and skipped, so a repeated BURN does
        // nothing.
        if (message == null || message.hasBeenBurned()) {
            JXLog.w(JXLog.Module.message, "burn", "handle", "nothing to burn, messageId=" + msg.obj);
            return;
        }
        // The attachment goes first, then the flag is stored, and only then is the event sent, so
        // listeners see the burned state already saved.
        message.deleteAttachment();
        message.setBurned(JXMessage.HAS_BEEN_BURNED);
        JXEntityFactory.getInstance().getMessageDao().update(message);
        JXEventNotifierManager.getInstance().sendMessageBurnedEvent(message);
    }
}
