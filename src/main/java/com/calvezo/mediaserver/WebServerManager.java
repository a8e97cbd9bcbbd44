/*
 * Owns at most one WebServer at a time, starting and stopping it on request, and builds file URLs
 * by joining the server's base URL with the file's path relative to the served folder.
 */
package com.calvezo.mediaserver;

import android.net.Uri;

import java.io.File;

/**
 * Holds the one embedded web server of a player and makes the URLs of the files it serves.
 */
public class WebServerManager {
    /**
     * Null until setServer; every method then treats the server as not running.
     */
    private WebServer mServer;

    /**
     * Replaces the server; the previous one is stopped.
     */
    public void setServer(final WebServer server) {
        // The previous server is stopped before it is replaced, so it never keeps its port open.
        stopServer();
        mServer = server;
    }

    /**
     * @return true if the server runs
     */
    public boolean startServer() {
        // False when no server is set or when start fails.
        return mServer != null && mServer.start();
    }

    /**
     * Stops the server, if any.
     */
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * @param file a file under the served folder
     * @return its URL on the running server, or null when the server does not run or does not
     * serve the file
     */
    public String getResourceUrl(final File file) {
        final String baseUrl = mServer == null ? null : mServer.getBaseUrl();
        final String path = mServer == null ? null : mServer.getResourceBase().getRelativePath(file);
        if (baseUrl == null || path == null) {
            return null;
        }
        // Each path segment is escaped; the separators stay.
        return baseUrl + "/" + Uri.encode(path, "/");
    }
}
