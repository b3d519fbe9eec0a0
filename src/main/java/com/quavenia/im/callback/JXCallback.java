/*
 * Success carries no value; failure carries a numeric code and a reason text.
 */
package com.quavenia.im.callback;

/** Result of an asynchronous SDK call without a return value. */
public interface JXCallback {
    void onSuccess();

    void onError(int code, String reason);
}
