/*
 * Two small file helpers: one turns a path into an existing or newly made directory, and the other
 * reads a file's length clamped into int range.
 */
package com.belvovik.mobileads.util;

import java.io.File;

public class Files {
    public static File createDirectory(String baseFilePath) {
        File baseFile = null;

        if (baseFilePath != null) {
            baseFile = new File(baseFilePath);
            // Null is returned when the path exists as a non-directory, since mkdirs then fails,
            // or when mkdirs cannot create it.
            if ((!baseFile.exists() || !baseFile.isDirectory()) && (!baseFile.mkdirs() || !baseFile.isDirectory())) {
                baseFile = null;
            }
        }

        return baseFile;
    }

    public static int intLength(File file) {
        if (file == null) return 0;

        long length = file.length();
        // For example, a 3 GB file yields Integer.MAX_VALUE rather than a negative value from a
        // plain cast.
        if (length < Integer.MAX_VALUE) return (int)length;

        return Integer.MAX_VALUE;
    }
}
