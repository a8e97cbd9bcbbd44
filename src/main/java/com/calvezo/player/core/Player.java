package com.calvezo.player.core;

import android.view.View;

import com.calvezo.player.source.DataSource;

public interface Player {

    /**
     * Opens stream and prepare for playback.
     */
    void open(DataSource dataSource);

    /**
     * Start playback
     */
    void play();

    /**
     * Whether play() would take effect in the current state.
     */
    boolean canPlay();

    /**
     * Pauses playback
     */
    void pause();

    /**
     * Whether pause() would take effect in the current state.
     */
    boolean canPause();

    /**
     * Releases resources allocated by player. After this method calling object cannot be reused.
     */
    void release();

    /**
     * Move current playback position to passed value
     *
     * @param position position value in milisecounds
     */
    void seekTo(int position);

    /**
     * Returns current playback position (unified for all player implementations)
     *
     * @return position value in milisecounds
     */
    int getPosition();

    /**
     * Returns stream duration of vod contents (valid after open method execution)
     *
     * @return duration value in milisecounds
     */
    int getDuration();

    /**
     * Returns buffered data in percents
     *
     * @return buffered data in percents
     */
    int getBufferedPercent();

    /**
     * Returns current state of player / playback
     *
     * @return state of player / playback
     */
    PlaybackState getPlaybackState();

    /**
     * AbstractPlayer reads this timeline to pick the start position when a source is opened.
     */
    void setPlaybackTimeline(PlaybackTimeline timeline);

    PlaybackTimeline getPlaybackTimeline();

    /**
     * Returns the view that playback is shown in.
     */
    View getView();
}
