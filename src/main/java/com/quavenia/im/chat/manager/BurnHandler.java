package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.util.FileUtils;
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
        JXMessage message = MessageChatManager.getInstance().getMessageById((String) msg.obj);
        if (message == null || message.hasBeenBurned()) {
            JXLog.w(JXLog.Module.message, "burn", "handle", "nothing to burn, messageId=" + msg.obj);
            return;
        }
        deleteAttachment(message);
        message.setBurned(JXMessage.HAS_BEEN_BURNED);
        JXEntityFactory.getInstance().getMessageDao().update(message);
        JXEventNotifierManager.getInstance().sendMessageBurnedEvent(message);
    }

    /**
     * Same rule as JXMessage.deleteAttachment (package-private there): thumbnails go; the file goes
     * when it was received or recorded for this message, other sent files stay on disk.
     */
    private static void deleteAttachment(JXMessage message) {
        switch (message.getType()) {
            case IMAGE:
                FileUtils.delete(((ImageMessage) message).getThumbnailUrl());
                break;
            case VIDEO:
                FileUtils.delete(((VideoMessage) message).getThumbnailUrl());
                break;
            case RICHTEXT:
                FileUtils.delete(((RichTextMessage) message).getLocalThumbnailUrl());
                break;
            case VOICE:
            case FILE:
            case VCARD:
                break;
            default:
                return;
        }
        if (message.isReceive() || message.isRecord()) {
            FileUtils.delete(((FileMessage) message).getLocalUrl());
        }
    }
}
