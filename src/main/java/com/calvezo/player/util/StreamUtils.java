/*
 * Maps a stream URL to a StreamProtocol by its scheme and, for HTTP and HTTPS, by the suffix of
 * its path.
 */
package com.calvezo.player.util;

import android.net.Uri;

import com.calvezo.player.source.Stream;

import java.util.Locale;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Protocol of a stream by its URL; UNKNOWN (never null) when it can't be told.
     */
    public static Stream.StreamProtocol getStreamProtocolFromUrl(String url) {
        if (url == null) {
            return Stream.StreamProtocol.UNKNOWN;
        }
        // A bare absolute path has no scheme, so it is taken as a file before any URI parsing.
        if (url.startsWith("/")) {
            return Stream.StreamProtocol.FILE;
        }
        final Uri uri = Uri.parse(url);
        // A null scheme or path becomes empty and both are lowercased, so the checks below never
        // see null and match RTSP and rtsp alike.
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        final String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
        if (scheme.equals("rtsp")) {
            return Stream.StreamProtocol.RTSP;
        } else if (scheme.startsWith("rtmp")) {
            return Stream.StreamProtocol.RTMP;
        } else if (scheme.equals("http") || scheme.equals("https")) {
            return path.endsWith(".m3u8") ? Stream.StreamProtocol.HLS : Stream.StreamProtocol.HTTP;
        } else if (scheme.equals("file")) {
            return Stream.StreamProtocol.FILE;
        }
        return Stream.StreamProtocol.UNKNOWN;
    }
}
