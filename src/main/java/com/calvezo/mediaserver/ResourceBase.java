/*
 * Wraps the served folder and maps a file inside it to the URL path used by the web server.
 */
package com.calvezo.mediaserver;

import java.io.File;

/**
 * The folder a {@link WebServer} serves: its files are found under the server root by their path
 * relative to it.
 */
public class ResourceBase {
    private final File mDirectory;

    public ResourceBase(final String directoryPath) {
        mDirectory = new File(directoryPath);
    }

    public File getDirectory() {
        return mDirectory;
    }

    /**
     * @param file a file in this folder or below it
     * @return its path relative to the folder with '/' separators, e.g. "movies/a.mp4", or null
     * when the file is not inside the folder
     */
    public String getRelativePath(final File file) {
        // The separator is appended so that a sibling folder sharing the prefix does not match:
        // with root /data/movies, /data/movies2/a.mp4 gives null, and the folder itself also gives
        // null.
        final String root = mDirectory.getAbsolutePath() + File.separator;
        final String path = file.getAbsolutePath();
        if (!path.startsWith(root)) {
            return null;
        }
        return path.substring(root.length()).replace(File.separatorChar, '/');
    }
}
