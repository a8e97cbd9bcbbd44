/*
 * Runs a caller-given update on the main thread's Handler at a fixed interval, from start() until
 * stop(). Subclasses decide through isReady whether a given tick runs the update.
 */
package com.calvezo.player.dlna.controller.renderer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an update of a remote renderer's state once a second while started, skipping the ticks
 * while the renderer is not ready.
 */
public abstract class RemotePlayerStateUpdater {

    private static final long UPDATE_INTERVAL = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateRunnable;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (isReady()) {
                mUpdateRunnable.run();
            }
            // The tick is rescheduled even when not ready, so polling resumes on its own once
            // isReady turns true, without a new start().
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    protected RemotePlayerStateUpdater(Runnable updateRunnable) {
        mUpdateRunnable = updateRunnable;
    }

    public void start() {
        // Removing first keeps a second start() from running two chains of ticks at once.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    protected abstract boolean isReady();
}
