/*
 * Lets a cached value report its own byte size to SizeCalculator.
 */
package com.quavenia.im.util.cache;

/** An object that can tell its approximate size in bytes for cache accounting. */
public interface CachedSizeable {
    int getCachedSize() throws SizeException;
}
