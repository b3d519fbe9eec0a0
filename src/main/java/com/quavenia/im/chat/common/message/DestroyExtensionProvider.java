package com.quavenia.im.chat.common.message;

/**
 * ts/urn:xmpp:xDestory (group notice, spelt so on the wire): a group was destroyed.
 */
public class DestroyExtensionProvider extends DelayTimestampExtension.DelayTimestampExtensionProvider {
}
