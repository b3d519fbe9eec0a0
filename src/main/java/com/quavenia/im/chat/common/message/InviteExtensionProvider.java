package com.quavenia.im.chat.common.message;

/**
 * ts/urn:xmpp:xInvite (group notice): a user was invited into a group.
 */
public class InviteExtensionProvider extends DelayTimestampExtension.DelayTimestampExtensionProvider {
}
