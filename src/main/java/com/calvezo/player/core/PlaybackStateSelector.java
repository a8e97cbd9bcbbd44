/*
 * Guards transitions of the playback state and posts a StateChanged event with the new and
 * previous state for each accepted change; refused or repeated states only log.
 */
package com.calvezo.player.core;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

// must be initialized with EventBus instance
public class PlaybackStateSelector {

    private static final String TAG = Log.makeLogTag(PlaybackStateSelector.class);

    private final EventBus mEventBus;

    /**
     * Volatile, so a read on another thread sees the latest accepted state.
     */
    private volatile PlaybackState mState;

    PlaybackStateSelector(final EventBus eventBus) {
        super();
        mEventBus = eventBus;
        mState = PlaybackState.IDLE;
    }

    public void setState(final PlaybackState state) {
        // Without a bus the state stays IDLE for good.
        if (mEventBus == null) {
            Log.w(TAG, "Warning, you cannot change default state object.");
        } else if (state == PlaybackState.PREPARED && mState != PlaybackState.PREPARING) {
            Log.e(TAG, "Cannot change state to PREPARED from invalid state.");
        } else if (mState == PlaybackState.ERROR && state != PlaybackState.IDLE && state != PlaybackState.PREPARING) {
            Log.e(TAG, "Cannot change state to " + state + " from ERROR state.");
        } else if (mState != state) {
            Log.w(TAG, "Playback state changed from: " + mState + " to " + state);
            final PlaybackState previousState = mState;
            mState = state;
            fireStateChangeEvent(state, previousState);
        }
    }

    public PlaybackState getState() {
        return mState;
    }

    private void fireStateChangeEvent(final PlaybackState newState, final PlaybackState previousState) {
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.StateChanged(newState, previousState));
        }
    }

    @Override
    public String toString() {
        return "Playback state: " + mState;
    }
}
