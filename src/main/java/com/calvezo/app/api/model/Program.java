/*
 * Reads a guide entry's title and start time from JSON. A missing title becomes an empty string
 * and a missing start becomes 0.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * An entry of a channel's TV guide.
 */
public class Program {

    private final String mTitle;
    private final long mStart;

    public Program(JSONObject json) {
        mTitle = json.optString("title");
        mStart = json.optLong("start");
    }

    public String getTitle() {
        return mTitle;
    }

    /** ms since the epoch */
    public long getStart() {
        return mStart;
    }
}
