/*
 * Extends the base item with a description, preview image, genre list and streams, all read from
 * JSON in the constructor. Genres and streams stay empty when their arrays are absent.
 */
package com.calvezo.app.api.model.vod;

import android.text.TextUtils;

import com.calvezo.app.api.model.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An on-demand movie. The movie list carries no streams; the movie request does.
 */
public class Movie extends ContentItem {

    private final String mDescription;
    private final List<String> mGenres = new ArrayList<String>();
    private final String mPreviewLogo;
    private final List<Stream> mStreams = new ArrayList<Stream>();

    public Movie(JSONObject json) {
        super(json);
        mDescription = json.optString("description");
        mPreviewLogo = json.optString("preview");
        JSONArray genres = json.optJSONArray("genres");
        // The null check sits in the loop condition, so a missing array just skips the loop.
        for (int i = 0; genres != null && i < genres.length(); i++) {
            mGenres.add(genres.optString(i));
        }
        JSONArray streams = json.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            // Each entry goes through Stream's JSON constructor, so one entry without a url makes
            // the whole movie fail with IllegalArgumentException.
            mStreams.add(new Stream(streams.optJSONObject(i)));
        }
    }

    public String getDescription() {
        return mDescription;
    }

    public String getGenresAsCommaString() {
        // Example: genres a and b give "a, b", and no genres give an empty string.
        return TextUtils.join(", ", mGenres);
    }

    public String getPreviewLogoAsString() {
        return mPreviewLogo;
    }

    public Collection<Stream> getStreams() {
        return mStreams;
    }
}
