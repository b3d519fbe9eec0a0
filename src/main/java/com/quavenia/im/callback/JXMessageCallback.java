/*
 * Every callback receives the message concerned, so one callback set once can serve all sends;
 * onProgress gives total against progress.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.common.message.JXMessage;

/** Outcome and upload progress of sent messages. */
public interface JXMessageCallback {
    void onSuccess(JXMessage message);

    void onError(JXMessage message, int code, String reason);

    void onProgress(JXMessage message, long total, long progress);
}
