/*
 * Describes a span of one channel to record and checks it against the clock: getError compares
 * start and stop with the current time and the server's keep window. Title and description are the
 * only mutable parts, and they start as empty strings.
 */
package com.calvezo.app.api.model;

/**
 * A part of a channel to record: the server cuts it from what it keeps of the channel.
 */
public class RecordingRequest {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_STARTED = 1;
    public static final int ERROR_TOO_SHORT = 2;
    public static final int ERROR_IN_PAST = 3;

    /** Shortest recording, ms. */
    public static final long MIN_DURATION = 60 * 1000L;
    /** How far back the server keeps a channel, ms. */
    public static final long KEEP_TIME = 4 * 60 * 60 * 1000L;

    private final int mChannelId;
    private final long mStart;
    private final long mStop;
    private String mTitle = "";
    private String mDescription = "";

    /**
     * @param start start time, ms since the epoch; 0 when recording never started
     * @param stop  stop time, ms since the epoch
     */
    public RecordingRequest(int channelId, long start, long stop) {
        mChannelId = channelId;
        mStart = start;
        mStop = stop;
    }

    /**
     * Checked in this order: not started (1), ending before it starts or starting before what the
     * server keeps (3), shorter than MIN_DURATION (2).
     */
    public int getError() {
        int error = ERROR_NONE;
        if (mStart <= 0) {
            error = ERROR_NOT_STARTED;
        } else if (mStop < mStart || mStart < System.currentTimeMillis() - KEEP_TIME) {
            error = ERROR_IN_PAST;
        } else if (mStop - mStart < MIN_DURATION) {
            // Example: start S and stop S + 30000 pass the earlier checks, but 30000 < 60000, so
            // the result is ERROR_TOO_SHORT.
            error = ERROR_TOO_SHORT;
        }
        return error;
    }

    /**
     * getError is computed again on each call, so the answer depends on when it is asked.
     */
    public boolean isValid() {
        return getError() == ERROR_NONE;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public long getStart() {
        return mStart;
    }

    public long getStop() {
        return mStop;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
