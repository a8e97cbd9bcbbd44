/*
 * Wraps API.getMovie for a request framework: the constructor stores the movie id and names
 * ContentItem as the result type, and loadDataFromNetwork makes the blocking call, letting any
 * exception pass to the framework.
 */
package com.calvezo.app.api.contoller.vod;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.vod.ContentItem;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Loads one on-demand movie with its streams.
 */
public class MovieRequest extends SpiceRequest<ContentItem> {

    private final int mMovieId;

    public MovieRequest(int movieId) {
        super(ContentItem.class);
        mMovieId = movieId;
    }

    @Override
    public ContentItem loadDataFromNetwork() throws Exception {
        return API.getInstance().getMovie(mMovieId);
    }
}
