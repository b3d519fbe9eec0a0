/*
 * Makes message ids from random UUIDs.
 */
package com.quavenia.im.util;

import java.util.UUID;

/** Unique ids for messages the SDK creates. */
public class IDGenerator {
    public static String createMessageId() {
        // With the dashes removed, each id is 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
