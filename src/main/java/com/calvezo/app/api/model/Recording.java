/*
 * Copies a recording's id, channel title, title, stream URL and image from a JSON object once.
 * Every field is final, so a changed recording needs a new object.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * A recording the server keeps for the user.
 */
public class Recording {

    private final int mId;
    private final String mChannelTitle;
    private final String mTitle;
    private final String mUrl;
    private final String mImage;

    public Recording(JSONObject json) {
        // A missing key gives 0 for the id and an empty string for the text fields.
        mId = json.optInt("id");
        mChannelTitle = json.optString("channel");
        mTitle = json.optString("title");
        mUrl = json.optString("url");
        mImage = json.optString("image");
    }

    public int getId() {
        return mId;
    }

    public String getChannelTitle() {
        return mChannelTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The stream to play it.
     */
    public String getUrl() {
        return mUrl;
    }

    public String getImage() {
        return mImage;
    }
}
