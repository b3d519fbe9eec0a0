package com.quavenia.im.chat.common.message;

/**
 * ts/urn:xmpp:xKick (group notice): a member was kicked from a group.
 */
public class KickExtensionProvider extends DelayTimestampExtension.DelayTimestampExtensionProvider {
}
