package com.quavenia.im.chat.common.message;

/**
 * ts/urn:xmpp:xNickname (group notice): a member changed the nickname in a group.
 */
public class NicknameExtensionProvider extends DelayTimestampExtension.DelayTimestampExtensionProvider {
}
