/*
 * Adds only factories that put the series id, movie id and episode flag into the arguments, under
 * the keys that VideoTheaterFragment.Argument defines.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

/**
 * The details shown beside the theater's player, for a movie or for an episode of a series.
 */
public class VideoPreviewFragment extends VideoInfoFragment {

    public static class Factory {

        public static VideoPreviewFragment movie(int movieId) {
            // A plain movie is stored as series id 0 with the episode flag false.
            return series(0, movieId, false);
        }

        public static VideoPreviewFragment series(int seriesId, int movieId, boolean isEpisode) {
            Bundle args = new Bundle();
            args.putInt(VideoTheaterFragment.Argument.SERIES_ID, seriesId);
            args.putInt(VideoTheaterFragment.Argument.MOVIE_ID, movieId);
            args.putBoolean(VideoTheaterFragment.Argument.IS_EPISODE, isEpisode);
            VideoPreviewFragment fragment = new VideoPreviewFragment();
            // Arguments are set before the fragment is attached, as Android requires.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
