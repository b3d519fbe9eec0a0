/*
 * Stateless helper that formats the current date.
 */
package com.quavenia.im.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date strings used in file names and paths. */
public class DateUtil {
    /** Today as yyyy-MM-dd. */
    public static String getDate() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
