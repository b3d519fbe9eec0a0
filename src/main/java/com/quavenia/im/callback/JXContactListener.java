/*
 * Four contact events, each naming the other user: an incoming request, an acceptance or refusal
 * by that user, and a removal.
 */
package com.quavenia.im.callback;

/** Implemented by the app: what other users do to its contacts (each gives the other's username). */
public interface JXContactListener {
    void onFriendRequest(String username);

    void onFriendAccepted(String username);

    void onFriendRefused(String username);

    /** The other side removed this user from its contacts; it is no contact here either. */
    void onFriendDeleted(String username);
}
