/*
 * Base player logic that keeps the current data source, a playback timeline and a state selector,
 * and reports through an EventBus. open validates and stores the source, posts Open, then moves to
 * COMPLETED or PREPARING. State changes go through PlaybackStateSelector, which posts its own
 * events on the same bus. Error events posted on the bus come back to onEventMainThread, where the
 * player may fall back to low quality. Subclasses decide stream support and must call release so
 * this object leaves the bus.
 */
package com.calvezo.player.core;

import android.content.Context;

import com.calvezo.player.Config;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.QualityDataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.player.util.StreamUtils;
import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

public abstract class AbstractPlayer implements Player, PlayerEventListener.Error {
    protected static final boolean LOG_ENABLED = true;

    protected static final String TAG = Log.makeLogTag(Player.class);

    private final Context mContext;

    private final EventBus mEventBus;

    private DataSource mDataSource;

    /**
     * Set from outside through setPlaybackTimeline. While it is null, getPlaybackTimeline hands
     * out an empty timeline instead.
     */
    private PlaybackTimeline mTimeline;

    private final PlaybackStateSelector mPlaybackStateSelector;

    protected AbstractPlayer(final Context context, final EventBus eventBus) {
        super();
        mContext = context;

        mEventBus = eventBus;
        // Registering lets onEventMainThread receive PlayerEvent.Error posts; release undoes it.
        mEventBus.register(this);

        // The selector shares the bus, so every accepted state change is posted as StateChanged.
        mPlaybackStateSelector = new PlaybackStateSelector(eventBus);
    }

    /**
     * Must be called in subclass, when releasing player.
     */
    @Override
    public void release() {
        Log.d(TAG, "release");
        mEventBus.unregister(this);
    }

    /**
     * Executes on the calling thread.
     */
    @Override
    public void open(final DataSource dataSource) {
        Log.d(TAG, "open: " + dataSource + " | position: " + dataSource.getStartPosition());
        Preconditions.checkNotNull(dataSource, "You must provide a valid data source.");
        Preconditions.checkNotNull(dataSource.getStream(),
                "You must provide a valid stream for data source.");

        // Stored before the support check, so isStreamSupported and getStreamProtocol read the new
        // source. An unsupported stream still stays stored, but no Open event is posted.
        mDataSource = dataSource;
        if (!isStreamSupported()) {
            throw new UnsupportedOperationException(
                    "Current stream is not supported by media player.");
        }

        fireEvent(new PlayerEvent.Open(dataSource));

        final PlaybackTimeline timeline = dataSource.getStartPosition();
        // A saved position equal to a positive duration means the content ran to its end. For
        // example, 60000 of 60000 goes straight to COMPLETED, while 0 of 0 or 30000 of 60000 goes
        // to PREPARING.
        if (timeline != null && timeline.getDuration() > 0
                && timeline.getPosition() == timeline.getDuration()) {
            makeCompletedState();
        } else {
            setPlaybackState(PlaybackState.PREPARING);
        }
    }

    protected void makeCompletedState() {
        // Complete is posted even when the selector refuses the change, for example when moving
        // out of ERROR.
        setPlaybackState(PlaybackState.COMPLETED);
        fireEvent(new PlayerEvent.Complete(getDataSource()));
    }

    @Override
    public PlaybackState getPlaybackState() {
        return mPlaybackStateSelector.getState();
    }

    protected void setPlaybackState(final PlaybackState state) {
        mPlaybackStateSelector.setState(state);
    }

    protected PlaybackStateSelector getPlaybackStateSelector() {
        return mPlaybackStateSelector;
    }

    @Override
    public void setPlaybackTimeline(final PlaybackTimeline timeline) {
        mTimeline = timeline;
    }

    @Override
    public PlaybackTimeline getPlaybackTimeline() {
        // Each call returns a new empty timeline while none is set, so changes made to it are not
        // kept.
        return mTimeline != null ? mTimeline : new PlaybackTimeline();
    }

    @SuppressWarnings("ConstantConditions")
    protected int getStartPosition() {
        // -1 means no start position, as for a missing or live source.
        int position = -1;
        if (mDataSource == null || mDataSource.isLive()) {
            return position;
        }

        PlaybackTimeline timeline = getPlaybackTimeline();
        // A known duration means playback has timeline data. For example, 90000 of 90000 restarts
        // at 0, while 30000 of 90000 resumes at 30000.
        if (timeline.getDuration() > 0) {
            if (timeline.getPosition() == timeline.getDuration()) {
                position = 0;
            } else {
                position = timeline.getPosition();
            }
        } else {
            // Duration 0 means the timeline has no data yet, so the position saved with the data
            // source is used; 0 or negative values leave -1.
            timeline = mDataSource.getStartPosition();
            if (timeline != null && timeline.getPosition() > 0) {
                position = timeline.getPosition();
            }
        }
        return position;
    }

    protected DataSource getDataSource() {
        return mDataSource;
    }

    public Context getContext() {
        return mContext;
    }

    protected Stream.StreamProtocol getStreamProtocol() {
        return StreamUtils.getStreamProtocolFromUrl(getDataSource().getStream().getUrl());
    }

    protected abstract boolean isStreamSupported();

    protected boolean isSeekSupported() {
        boolean supported = true;
        // Ad sources never seek, whatever their stream.
        if (mDataSource instanceof AdDataSource) {
            // checking instance, not using flag
            supported = false;
            Log.w(TAG, "Seek not supported for current data source.");
        }
        return supported;
    }

    protected void fireEvent(final PlayerEvent event) {
        mEventBus.post(event);
    }

    protected void onError(final PlayerException exception) {
        // The fallback runs only when the config flag is on.
        if (Config.Player.CHANGE_STREAM_QUALITY_ON_ERROR) {
            changeStreamQuality();
        }
    }

    /*
     * falls back to low stream quality after an error
     */
    private void changeStreamQuality() {
        final DataSource dataSource = getDataSource();
        // Only a QualityDataSource can switch quality. A stream already at LOW is left alone, so
        // repeated errors change nothing more.
        if (dataSource != null && dataSource instanceof QualityDataSource) {
            final QualityDataSource qualityDataSource = (QualityDataSource) dataSource;
            if (qualityDataSource.getStream().getQuality() != Stream.StreamQuality.LOW) {
                Log.w(TAG, "Force change quality to LOW when error occurred.");
                qualityDataSource.setQuality(Stream.StreamQuality.LOW);
            }
        }
    }

    // events

    @Override
    public void onEventMainThread(final PlayerEvent.Error event) {
        // EventBus calls this on the main thread because of the onEventMainThread method name.
        onError(event.getException());
    }
}
