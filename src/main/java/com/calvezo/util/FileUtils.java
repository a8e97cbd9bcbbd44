/*
 * Tells local paths from URLs by a leading slash only, the same test StreamUtils applies for FILE.
 */
package com.calvezo.util;

/**
 * File path helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * True for a plain absolute filesystem path (no scheme), which can be given to java.io.File.
     */
    public static boolean isLocalPath(final String url) {
        return url != null && url.startsWith("/");
    }
}
