package com.quavenia.im.chat.common.message;

/**
 * ts/urn:xmpp:xLeave (group notice): a member left a group.
 */
public class LeaveExtensionProvider extends DelayTimestampExtension.DelayTimestampExtensionProvider {
}
