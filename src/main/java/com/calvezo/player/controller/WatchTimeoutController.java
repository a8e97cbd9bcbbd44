/*
 * Counts down a per-stream watch timeout in one-second ticks on this Handler and closes the player
 * fragment when it runs out. An Open event for a stream object other than the current one restarts
 * the countdown from that stream's timeout. Complete and Error events stop the countdown and
 * forget the stream. Each tick posts TimeoutChanged with the seconds left, and expiry closes the
 * fragment and then posts TimeoutExpired.
 */
package com.calvezo.player.controller;

import android.os.Handler;
import android.os.Message;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Watch timeout controller.
 */
public final class WatchTimeoutController extends Handler implements Controller,
        PlayerEventListener.Complete, PlayerEventListener.Error, PlayerEventListener.Open {

    private static final String TAG = Log.makeLogTag(WatchTimeoutController.class);

    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;

    private Stream mStream;
    /**
     * Seconds left. It is decremented after each TimeoutChanged post, and the tick that finds it
     * at -1 ends the countdown.
     */
    private long mWatchTimeout;
    /**
     * The stream's configured timeout, unchanged while the countdown runs.
     */
    private long mStreamWatchTimeout;
    private boolean mWatchTimeoutExpired;

    /**
     * The no-argument Handler constructor binds ticks to the calling thread's Looper, so this must
     * be created on a thread that has one.
     */
    public WatchTimeoutController(final VideoPlayerFragment playerFragment, final EventBus eventBus) {
        mPlayerFragment = playerFragment;
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    @Override
    public void destroy() {
        mEventBus.unregister(this);
        resetWatchTimeout();
    }

    /**
     * Gets boolean flag indicating whether watch timeout expired or not.
     */
    public boolean isWatchTimeoutExpired() {
        return mWatchTimeoutExpired;
    }

    /**
     * Returns stream watch timeout in seconds.
     */
    public long getWatchTimeout() {
        return mStreamWatchTimeout;
    }

    /**
     * Returns stream watch timeout remains in seconds.
     */
    public long getWatchTimeoutRemains() {
        return mWatchTimeout;
    }

    private void updateTimeout(final Stream stream) {
        removeCallbacksAndMessages(null);
        final long watchTimeout = stream.getWatchTimeout();
        // A negative timeout disables the countdown. The ticks removed above also stop any
        // previous stream's countdown.
        if (watchTimeout < 0) {
            mStream = stream;
            Log.i(TAG, "Watch timeout for current stream is disabled.");
        } else {
            mStream = stream;
            mWatchTimeoutExpired = false;
            mStreamWatchTimeout = watchTimeout;
            mWatchTimeout = watchTimeout;
            Log.v(TAG, "Watch timeout enabled with timeout: " + mWatchTimeout);
            sendTimeoutTick();
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        // Example: a timeout of 3 posts TimeoutChanged with 3, 2, 1 and 0 on the first four ticks,
        // leaving -1. The fifth tick expires, about five seconds after the countdown started, that
        // is, timeout plus two seconds.
        if (mWatchTimeout < 0) {
            Log.e(TAG, "Watch timeout expired!");
            removeCallbacksAndMessages(null);
            mWatchTimeoutExpired = true;
            mPlayerFragment.close();
            mEventBus.post(new WatchTimeoutControllerEvent.TimeoutExpired());
        } else {
            mEventBus.post(new WatchTimeoutControllerEvent.TimeoutChanged(mWatchTimeout));
            mWatchTimeout = mWatchTimeout - 1;
            sendTimeoutTick();
        }
    }

    private void sendTimeoutTick() {
        // Every tick uses message code 0, and removeCallbacksAndMessages(null) clears all pending
        // ticks.
        sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onEventMainThread(final PlayerEvent.Open event) {
        final DataSource dataSource = event.getDataSource();
        if ((dataSource == null) || (dataSource.getStream() == null)) {
            Log.w(TAG, "Data source or stream is null, cannot start watch-timeout!");
        } else if ((mStream == null) || (mStream != dataSource.getStream())) {
            updateTimeout(dataSource.getStream());
        }
    }

    /**
     * Stops ticking and clears the stream and the expired flag. The timeout getters keep returning
     * their last values. Clearing mStream lets the next Open of the same stream start a new
     * countdown.
     */
    public void resetWatchTimeout() {
        removeCallbacksAndMessages(null);
        mStream = null;
        mWatchTimeoutExpired = false;
        Log.v(TAG, "Watch timeout disabled.");
    }

    @Override
    public void onEventMainThread(final PlayerEvent.Complete event) {
        resetWatchTimeout();
    }

    @Override
    public void onEventMainThread(final PlayerEvent.Error event) {
        resetWatchTimeout();
    }
}
