package com.quavenia.im.util.cache;

import java.util.Map;

/** Thread-safe map that evicts its oldest entries beyond a maximum total size. */
public interface Cache<K, V> extends Map<K, V> {
    /** Maximum total size of the values (CachedSizeable / SizeCalculator units); -1 = unlimited. */
    void setMaxCacheSize(long maxSize);
}
