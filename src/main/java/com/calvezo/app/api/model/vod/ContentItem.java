/*
 * Base for on-demand items: reads the id and title from JSON, giving 0 and an empty string when a
 * key is missing.
 */
package com.calvezo.app.api.model.vod;

import org.json.JSONObject;

/**
 * An item of the on-demand section.
 */
public class ContentItem {

    private final int mId;
    private final String mTitle;

    public ContentItem(JSONObject json) {
        mId = json.optInt("id");
        mTitle = json.optString("title");
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
