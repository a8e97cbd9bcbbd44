/*
 * Keeps a time bar in step with the player's timeline events and turns a finished thumb drag into
 * a seek. Both timeline handlers push position, duration and buffered percent into the bar. The
 * received handler also swaps in the data source's start position while playback reports position
 * zero. A drag ends in a seek only when the fragment reports ready.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.annotation.SuppressLint;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;
import com.calvezo.view.TimeBar;

import de.greenrobot.event.EventBus;

/**
 * Controls overlay bar with a time bar for media playback.
 */
@SuppressLint("ViewConstructor")
public final class PlainControlsLayerView extends AbstractControlsLayerView implements PlayerEventListener.TimelineChanged, PlayerEventListener.TimelineReceived {

    private final TimeBar mTimeBar;

    /**
     * Creates plain controls overlay.
     *
     * @param fragment player fragment to use
     * @param eventBus event bus to publish events
     */
    public PlainControlsLayerView(VideoPlayerFragment fragment, EventBus eventBus) {
        // Like the error layers, this layer registers on the bus in onCreate() and unregisters in
        // onDestroy().
        super(fragment, eventBus, false);
        mTimeBar = (TimeBar) findViewById(R.id.timebar);
        mTimeBar.setThumbListener(new SeekChangeListener());
        // The bar starts from a reset time until the first timeline event sets real values.
        mTimeBar.resetTime();
    }

    @Override
    public void onEventMainThread(PlayerEvent.TimelineReceived event) {
        PlaybackTimeline timeline = event.getTimeline();
        int position = timeline.getPosition();
        // A zero position with a known duration is read as not yet moved, so the data source's
        // start position is shown instead; position 0, duration 60000 and start 15000 shows 15000.
        // A zero duration keeps 0.
        if(position == 0 && timeline.getDuration() > 0) {
            position = getStartPosition();
        }
        mTimeBar.setTime(position, timeline.getDuration(), timeline.getBufferedPercent());
    }

    /**
     * Returns 0 when there is no data source or it has no start position.
     */
    private int getStartPosition() {
        int position = 0;
        DataSource dataSource = getPlayerFragment().getDataSource();
        if(dataSource != null) {
            PlaybackTimeline startPosition = dataSource.getStartPosition();
            if(startPosition != null) {
                position = startPosition.getPosition();
            }
        }
        return position;
    }

    @Override
    public void onEventMainThread(PlayerEvent.TimelineChanged event) {
        PlaybackTimeline timeline = event.getTimeline();
        // Unlike the received handler, a changed timeline is shown as reported, with no
        // start-position substitution.
        mTimeBar.setTime(timeline.getPosition(), timeline.getDuration(), timeline.getBufferedPercent());
    }

    private final class SeekChangeListener extends TimeBar.ThumbAdapter {
        @Override
        public void onThumbEnd(int position) {
            try {
                // When the fragment is not ready the drag is dropped with no seek. An
                // IllegalPlayerStateException from the seek is logged, not thrown back into the
                // view.
                if (getPlayerFragment().isReady()) {
                    getPlayerFragment().seekTo(position);
                }
            } catch (IllegalPlayerStateException e) {
                Log.wtf(e);
            }
        }
    }
}
