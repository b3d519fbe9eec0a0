/*
 * Stateless static file helper.
 */
package com.quavenia.im.util;

import java.io.File;

/** Local file helpers. */
public class FileUtils {
    /** Deletes the file at path; false when path is null or nothing was deleted. */
    public static boolean delete(String path) {
        // The && short-circuits, so a null path never reaches new File, which would throw.
        return path != null && new File(path).delete();
    }
}
