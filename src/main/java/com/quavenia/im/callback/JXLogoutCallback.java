/*
 * Same shape as the login callback: success, or a code with a reason.
 */
package com.quavenia.im.callback;

/** Result of a logout request. */
public interface JXLogoutCallback {
    void onSuccess();

    void onError(int code, String reason);
}
