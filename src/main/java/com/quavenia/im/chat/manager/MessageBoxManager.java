package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;

import java.util.List;

/**
 * The customer-service message box. Placeholder: comes with the message-box issue.
 */
final class MessageBoxManager {

    private static final MessageBoxManager instance = new MessageBoxManager();

    private MessageBoxManager() {
    }

    static MessageBoxManager getInstance() {
        return instance;
    }

    int getUnReadCount() throws JXException {
        throw new JXException(9999, "not available");
    }

    List<JXMessage> getMessages(int start, int pageSize) throws JXException {
        throw new JXException(9999, "not available");
    }
}
