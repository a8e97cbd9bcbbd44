/*
 * Reads two server settings from JSON and passes the user's quality choice to the process-wide
 * current quality that Stream holds.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * The settings the server sends with the init answer.
 */
public class Setting {

    private final boolean mExpandGroups;
    private final int mChannelPlay;

    public Setting(JSONObject json) {
        mExpandGroups = json.optBoolean("expandGroups");
        // Missing keys give false and 0, so groups stay collapsed and no channel starts on its
        // own.
        mChannelPlay = json.optInt("channelPlay");
    }

    public boolean isExpandGroups() {
        return mExpandGroups;
    }

    /**
     * The channel to start on its own; 0 or less means none.
     */
    public int getChannelPlay() {
        return mChannelPlay;
    }

    /**
     * Sets the quality the player starts with and the channel info requests ask for.
     */
    public void setCurrentQuality(boolean high) {
        // Only LOW or HIGH is ever passed, so the shared quality is always replaced.
        Stream.setCurrentStreamQuality(high ? Stream.StreamQuality.HIGH : Stream.StreamQuality.LOW);
    }
}
