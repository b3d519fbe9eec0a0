/*
 * Immutable pair of a workgroup's server-side mcsId and its user-facing displayName. Both are set
 * once in the constructor and never change.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * A customer-service workgroup of the app: mcsId is its name on the server, displayName what users see.
 */
public class JXWorkgroup {
    private final String mcsId;
    private final String displayName;

    public JXWorkgroup(String mcsId, String displayName) {
        this.mcsId = mcsId;
        this.displayName = displayName;
    }

    public String getMcsId() {
        return mcsId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
