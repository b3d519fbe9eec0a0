/*
 * Checked failure SizeCalculator throws for an object it cannot measure.
 */
package com.quavenia.im.util.cache;

/** The size of an object cannot be computed. */
public class SizeException extends Exception {
    public SizeException(String message) {
        super(message);
    }
}
