/*
 * Reads the share settings from JSON. ShareMenu builds its send intent from the title, text and
 * URL, and isEnabled decides whether the item shows. Missing keys give false and empty strings.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * What the share menu hands to other apps.
 */
public class Share {

    private final boolean mEnabled;
    private final String mTitle;
    private final String mText;
    private final String mUrl;

    public Share(JSONObject json) {
        mEnabled = json.optBoolean("enabled");
        mTitle = json.optString("title");
        mText = json.optString("text");
        mUrl = json.optString("url");
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }
}
