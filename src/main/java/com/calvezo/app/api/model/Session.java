/*
 * Holds the server session's id, home URL and expiry read from JSON. isExpired reads the expiry as
 * milliseconds since the epoch and compares it with the current time.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * The session the server opens on the init request; every later request names it.
 */
public class Session {

    private final String mId;
    private final String mHomeUrl;
    private final long mExpires;

    public Session(JSONObject json) {
        mId = json.optString("id");
        mHomeUrl = json.optString("homeUrl");
        mExpires = json.optLong("expires");
    }

    public String getId() {
        return mId;
    }

    /**
     * The operator's home page.
     */
    public String getHomeUrl() {
        return mHomeUrl;
    }

    public boolean isExpired() {
        // A missing expires key reads as 0, so such a session is always expired.
        return System.currentTimeMillis() >= mExpires;
    }
}
