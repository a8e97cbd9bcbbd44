/*
 * Reads one channel group of the init answer, its title and channel ids, once in the constructor.
 */
package com.calvezo.app.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * A group of channels; it holds the ids of its channels in list order.
 */
public class Group {

    private final String mTitle;
    private final Vector<String> mChannels = new Vector<String>();

    public Group(JSONObject json) {
        mTitle = json.optString("title");
        JSONArray channels = json.optJSONArray("channels");
        if (channels != null) {
            for (int i = 0; i < channels.length(); i++) {
                // optString turns a numeric id such as 42 into "42"; to find the channel in the
                // init map, which is keyed by Integer, the string must be parsed back.
                mChannels.add(channels.optString(i));
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Channel ids as decimal strings.
     */
    public Vector<String> getChannels() {
        return mChannels;
    }
}
