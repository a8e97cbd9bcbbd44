/*
 * Polls the bound player on the main looper every 500 ms and copies its duration, position and
 * buffered percent into a shared PlaybackTimeline. A StateChanged to a prepared state starts the
 * loop. The loop ends by itself when the player is gone, is no longer prepared or throws, and
 * setPlayer and destroy cancel it. The Open handler swaps in a new timeline only when the
 * DataSource object differs from the last one, and the player is always handed whichever timeline
 * is current.
 */
package com.calvezo.player.core;

import android.os.Handler;
import android.os.Looper;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Keeps the playback timeline of the bound player up to date and publishes it: TimelineReceived
 * once the duration is known after an open, then TimelineChanged on every update. A source opened
 * again keeps its timeline; another source gets a new one.
 */
public class PlaybackTimelineUpdater implements PlayerEventListener.StateChanged,
        PlayerEventListener.Complete {
    private static final String TAG = Log.makeLogTag(PlaybackTimelineUpdater.class);

    private static final int UPDATE_INTERVAL = 500; // ms

    private final EventBus mEventBus;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Volatile because the Open handler, which runs on the posting thread, replaces the timeline
     * while the main-thread loop reads it.
     */
    private volatile PlaybackTimeline mTimeline = new PlaybackTimeline();
    private volatile Player mPlayer;
    private DataSource mDataSource;
    private boolean mReceived;
    /**
     * True while an update is posted or pending, so repeated prepared states never start a second
     * loop.
     */
    private boolean mUpdating;

    public PlaybackTimelineUpdater(EventBus eventBus) {
        mEventBus = eventBus;
        mEventBus.register(this);
    }

    /**
     * Binds the player (null unbinds) and hands it the timeline.
     */
    public void setPlayer(Player player) {
        stopUpdates();
        mPlayer = player;
        // A newly bound player publishes TimelineReceived again before any TimelineChanged.
        mReceived = false;
        if (player != null) {
            player.setPlaybackTimeline(mTimeline);
        }
    }

    public PlaybackTimeline getTimeline() {
        return mTimeline;
    }

    public void destroy() {
        stopUpdates();
        mPlayer = null;
        mEventBus.unregister(this);
    }

    /**
     * Delivered on the opening thread, before the player reads its start position.
     */
    public void onEvent(PlayerEvent.Open event) {
        final DataSource dataSource = event.getDataSource();
        // Compared by reference: reopening the same object keeps the timeline and its position,
        // while an equal but distinct source starts fresh.
        if (dataSource != mDataSource) {
            mDataSource = dataSource;
            mTimeline = new PlaybackTimeline();
            final Player player = mPlayer;
            if (player != null) {
                player.setPlaybackTimeline(mTimeline);
            }
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        if (event.getPlaybackState().isPrepared() && !mUpdating) {
            mUpdating = true;
            mHandler.post(mUpdateTask);
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Complete event) {
        // played to the end: the next open starts from the beginning
        final PlaybackTimeline timeline = mTimeline;
        timeline.setPosition(timeline.getDuration());
        // With no known duration nothing is posted.
        if (timeline.getDuration() > 0) {
            mEventBus.post(new PlayerEvent.TimelineChanged(timeline));
        }
    }

    private void update() {
        final Player player = mPlayer;
        if (player == null || !player.getPlaybackState().isPrepared()) {
            mUpdating = false;
            return;
        }
        final PlaybackTimeline timeline = mTimeline;
        try {
            timeline.setDuration(player.getDuration());
            timeline.setPosition(player.getPosition());
            timeline.setBufferedPercent(player.getBufferedPercent());
        } catch (RuntimeException e) {
            // the native player was released on its thread meanwhile
            Log.w(TAG, "Cannot update timeline: " + e);
            mUpdating = false;
            return;
        }
        // Updates with a zero duration are stored but not published. The first positive one after
        // setPlayer posts TimelineReceived, and later ones post TimelineChanged.
        if (timeline.getDuration() > 0) {
            if (mReceived) {
                mEventBus.post(new PlayerEvent.TimelineChanged(timeline));
            } else {
                mReceived = true;
                mEventBus.post(new PlayerEvent.TimelineReceived(timeline));
            }
        }
        mHandler.postDelayed(mUpdateTask, UPDATE_INTERVAL);
    }

    private void stopUpdates() {
        mHandler.removeCallbacks(mUpdateTask);
        mUpdating = false;
    }
}
