/*
 * Wraps one playable URL with its quality, free flag, recordability, watch timeout and a display
 * name. It also keeps a static current quality that the whole process reads and writes through the
 * static accessors. The JSON and URL-only constructors both end in the main constructor, which
 * refuses an empty URL. Identity is the URL alone: equals and hashCode ignore quality, name and
 * flags, so streams in sets or maps count as the same when their URLs match.
 */
package com.calvezo.app.api.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A stream of a channel, movie or recording as the server describes it. It also holds the quality
 * the user currently watches, which is shared by the whole process.
 */
public class Stream implements com.calvezo.player.source.Stream {

    /**
     * Never UNKNOWN: it is sent to the server with every channel info request.
     */
    private static StreamQuality sCurrentStreamQuality = StreamQuality.HIGH;

    private final String mUrl;
    private final StreamQuality mQuality;
    private final boolean mFree;
    private final long mWatchTimeout;
    private boolean mRecordable;
    private String mName = "";

    /**
     * A stream of unknown quality without a watch timeout, e.g. a recording.
     */
    public Stream(String url) {
        this(url, StreamQuality.UNKNOWN, false, false, -1);
    }

    /**
     * @param watchTimeout seconds of free viewing; negative means no limit.
     */
    public Stream(String url, StreamQuality quality, boolean free, boolean recordable, long watchTimeout) {
        // A JSON stream without a url key reads as an empty string and fails here with
        // IllegalArgumentException.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Stream url null or empty!");
        }
        mUrl = url;
        mQuality = (quality != null) ? quality : StreamQuality.UNKNOWN;
        mFree = free;
        mRecordable = recordable;
        mWatchTimeout = watchTimeout;
    }

    /**
     * Reads a stream object of a channel info or movie answer.
     */
    public Stream(JSONObject json) {
        // A missing watchTimeout defaults to -1, which means no limit, rather than 0.
        this(json.optString("url"), StreamQuality.create(json.optString("quality")),
                json.optBoolean("free"), json.optBoolean("recordable"), json.optLong("watchTimeout", -1));
    }

    public static StreamQuality getCurrentStreamQuality() {
        return sCurrentStreamQuality;
    }

    /**
     * UNKNOWN and null are ignored, so the current quality stays LOW or HIGH.
     */
    public static void setCurrentStreamQuality(StreamQuality quality) {
        if (quality == StreamQuality.LOW || quality == StreamQuality.HIGH) {
            sCurrentStreamQuality = quality;
        }
    }

    @Override
    public StreamQuality getQuality() {
        return mQuality;
    }

    public boolean isFree() {
        return mFree;
    }

    @Override
    public boolean isRecordable() {
        return mRecordable;
    }

    public void setRecordable(boolean recordable) {
        // Recordable and name are the only mutable fields, and neither affects equals.
        mRecordable = recordable;
    }

    @Override
    public long getWatchTimeout() {
        return mWatchTimeout;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only mUrl, which the constructor guarantees is non-empty.
        return this == o || (o instanceof Stream && mUrl.equals(((Stream) o).mUrl));
    }

    @Override
    public int hashCode() {
        return mUrl.hashCode();
    }

    @Override
    public String toString() {
        // Returns the URL, so logging a stream prints its address.
        return mUrl;
    }
}
