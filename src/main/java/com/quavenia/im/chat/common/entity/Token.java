/*
 * Public-field record of one stored token, holding its owner's username, its value and its issue
 * time, with no behaviour.
 */
package com.quavenia.im.chat.common.entity;

/**
 * A login token the REST side issued for a user (row of the token table); value is the XMPP password.
 */
public class Token {
    public String username;
    public String value;
    /** When it was issued, ms since the epoch. */
    public long date;
}
