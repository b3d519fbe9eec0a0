package com.quavenia.im.util.cache;

/** Cache whose entries are dropped a fixed time after they were put. */
public interface ExpiringCache<K, V> extends Cache<K, V> {
    /** Lifetime of an entry in ms; -1 = never expires. */
    void setExpiry(long expiry);
}
