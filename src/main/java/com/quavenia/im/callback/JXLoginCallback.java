/*
 * Success carries nothing; failure carries a numeric code and a reason text.
 */
package com.quavenia.im.callback;

/** Result of a login request. */
public interface JXLoginCallback {
    void onSuccess();

    void onError(int code, String reason);
}
