/*
 * Two callbacks, each naming the chatroom and the occupant: one for arriving and one for
 * departing.
 */
package com.quavenia.im.callback;

/** Implemented by the app: other occupants entering and leaving the chatrooms the user is in. */
public interface ChatroomEventListener {
    void onMemberJoined(String chatroomId, String username);

    void onMemberLeft(String chatroomId, String username);
}
