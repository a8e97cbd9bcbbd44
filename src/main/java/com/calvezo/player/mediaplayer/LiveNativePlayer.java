/*
 * Plays live streams without seeking: pause drops the native player, and play opens the data
 * source again instead of resuming. The release-state hook returns PAUSED after a pause and IDLE
 * after a full release, so canPlay accepts only the paused case.
 */
package com.calvezo.player.mediaplayer;

import android.content.Context;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class LiveNativePlayer extends AbstractNativePlayer {

    /**
     * Read by getReleasePlaybackState while AbstractNativePlayer.release runs; each release path
     * sets it first.
     */
    private PlaybackState mReleasePlaybackState = PlaybackState.IDLE;

    public LiveNativePlayer(EventBus eventBus, Context context) {
        super(eventBus, context);
    }

    @Override
    protected boolean isSeekSupported() {
        return false; // turn off seek for live players
    }

    @Override
    public void play() {
        if (canPlay()) {
            // Reopens the same data source through the full open path, building a new native
            // player.
            open(getDataSource());
        } else {
            Log.w(TAG, "Cannot play, invalid state: " + getPlaybackState());
        }
    }

    @Override
    public boolean canPlay() {
        return getPlaybackState().isPaused();
    }

    @Override
    public void pause() {
        // the player is released on pause and reopened on play
        if (canPause()) {
            pausedRelease();
        } else {
            Log.w(TAG, "Cannot pause, invalid state: " + getPlaybackState());
        }
    }

    private void pausedRelease() {
        mReleasePlaybackState = PlaybackState.PAUSED;
        // super.release bypasses this class's release override, so the PAUSED value is not reset
        // to IDLE.
        super.release();
    }

    @Override
    public void release() {
        mReleasePlaybackState = PlaybackState.IDLE;
        super.release();
    }

    @Override
    protected PlaybackState getReleasePlaybackState() {
        return mReleasePlaybackState;
    }
}
