package com.quavenia.im.chat.common.entity;

/**
 * A member of a group chat (members and blacklists of JXImManager.GroupChat); filled in by the group issue.
 */
public class JXMember {
}
