/*
 * One method, called with a notifier that carries the event type and its message.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.manager.JXEventNotifier;

/** Receives the message events JXEventNotifierManager publishes. */
public interface JXEventListner {
    void onEvent(JXEventNotifier notifier);
}
