/*
 * Base player that reports no buffering, accepts every stream and shows one lazily created
 * RemotePlayerSurfaceView; play and pause availability come straight from the playback state.
 */
package com.calvezo.player.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.player.core.view.RemotePlayerSurfaceView;

import de.greenrobot.event.EventBus;

public abstract class AbstractRemotePlayer extends AbstractPlayer {

    private ViewGroup mPlayerSurfaceView;

    public AbstractRemotePlayer(final Context context, final EventBus eventBus) {
        super(context, eventBus);
    }

    @Override
    public boolean canPlay() {
        // Play is offered only from PAUSED, not from PREPARED or COMPLETED.
        return getPlaybackState().isPaused();
    }

    @Override
    public boolean canPause() {
        final PlaybackState state = getPlaybackState();
        return state.isPlaying() || state.isBuffering() || state.isSeeking();
    }

    @Override
    public int getBufferedPercent() {
        return 0;
    }

    @Override
    public View getView() {
        if (mPlayerSurfaceView == null) {
            // Created on the first call and reused on every later call.
            mPlayerSurfaceView = new RemotePlayerSurfaceView(getContext());
        }
        return mPlayerSurfaceView;
    }

    @Override
    protected boolean isStreamSupported() {
        // Because of this, open never throws UnsupportedOperationException for these players.
        return true;
    }
}
