/*
 * Plays ordinary media by starting and pausing the same native player, keeping the base class's
 * seek support and start offset.
 */
package com.calvezo.player.mediaplayer;

import android.content.Context;

import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class PlainNativePlayer extends AbstractNativePlayer {

    public PlainNativePlayer(EventBus eventBus, Context context) {
        super(eventBus, context);
    }

    @Override
    public void play() {
        if (canPlay()) {
            playInternal();
        } else {
            Log.w(TAG, "Cannot play, invalid state: " + getPlaybackState());
        }
    }

    @Override
    public boolean canPlay() {
        // Both states start the existing native player without reopening it.
        return getPlaybackState().isPaused() || getPlaybackState().isPrepared();
    }

    @Override
    public void pause() {
        if (canPause()) {
            pauseInternal();
        } else {
            Log.w(TAG, "Cannot pause, invalid state: " + getPlaybackState());
        }
    }
}
