package com.quavenia.im.chat.common.message;

/**
 * ts/urn:xmpp:xOutCast (group notice): a member was banned from a group.
 */
public class OutCastExtensionProvider extends DelayTimestampExtension.DelayTimestampExtensionProvider {
}
