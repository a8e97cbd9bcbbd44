/*
 * Defines the event objects the player posts on an EventBus to report opening, closing, errors,
 * buffering, completion, source and timeline changes, video size, playback state and surface
 * lifecycle. Each nested final class holds only the payload its subscribers need, set once in the
 * constructor into final fields and read through getters. Events with no payload are told apart by
 * class alone. Subscribers implement the matching interface in PlayerEventListener, and the bus
 * delivers by concrete event class, so a new event needs both a class here and a listener
 * interface there.
 */
package com.calvezo.player.core.event;

import android.view.SurfaceHolder;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;

/**
 * Has no methods; it only groups the events so code can take any of them as a PlayerEvent.
 */
public interface PlayerEvent {

    /**
     * Stores the given DataSource reference as is, null included.
     */
    final class Open implements PlayerEvent {
        private final DataSource mDataSource;

        public Open(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }
    }

    /**
     * Carries no data; subscribers react to the class alone, as with BufferingStart and
     * BufferingEnd.
     */
    final class Close implements PlayerEvent {
        // nothing
    }

    /**
     * Wraps the PlayerException for subscribers; the constructor does no checking, so the
     * exception may be null.
     */
    final class Error implements PlayerEvent {
        private final PlayerException mException;

        public Error(PlayerException exception) {
            mException = exception;
        }

        public PlayerException getException() {
            return mException;
        }
    }

    final class BufferingStart implements PlayerEvent {
        // nothing
    }

    final class BufferingEnd implements PlayerEvent {
        // nothing
    }

    /**
     * Has the same payload as Open and DataSourceChanged, but is a separate class so each
     * subscriber receives only the kind it registered for.
     */
    final class Complete implements PlayerEvent {
        private final DataSource mDataSource;

        public Complete(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }
    }

    final class DataSourceChanged implements PlayerEvent {
        private final DataSource mDataSource;

        public DataSourceChanged(DataSource dataSource) {
            mDataSource = dataSource;
        }

        public DataSource getDataSource() {
            return mDataSource;
        }
    }

    /**
     * Has the same PlaybackTimeline payload as TimelineChanged; the two differ only by class.
     */
    final class TimelineReceived implements PlayerEvent {
        private final PlaybackTimeline mTimeline;

        public TimelineReceived(PlaybackTimeline timeline) {
            mTimeline = timeline;
        }

        public PlaybackTimeline getTimeline() {
            return mTimeline;
        }
    }

    final class TimelineChanged implements PlayerEvent {
        private final PlaybackTimeline mTimeline;

        public TimelineChanged(PlaybackTimeline timeline) {
            mTimeline = timeline;
        }

        public PlaybackTimeline getTimeline() {
            return mTimeline;
        }
    }

    /**
     * PlayerSurfaceView stores both values but only resizes its surface buffer when both are above
     * zero and differ from the last pair.
     */
    final class VideoSizeChanged implements PlayerEvent {
        private final int mWidth, mHeight;

        public VideoSizeChanged(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /**
     * Carries both the new and the previous state so a subscriber can react to a transition;
     * getPlaybackState returns the new one.
     */
    final class StateChanged implements PlayerEvent {
        private final PlaybackState mNewState;
        private final PlaybackState mPreviousState;

        public StateChanged(PlaybackState newState, PlaybackState previousState) {
            mNewState = newState;
            mPreviousState = previousState;
        }

        public PlaybackState getPlaybackState() {
            return mNewState;
        }

        public PlaybackState getPreviousState() {
            return mPreviousState;
        }
    }

    final class SurfaceCreated implements PlayerEvent {
        private final SurfaceHolder mSurfaceHolder;

        public SurfaceCreated(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }
    }

    final class SurfaceDestroyed implements PlayerEvent {
        private final SurfaceHolder mSurfaceHolder;

        public SurfaceDestroyed(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }
    }

    /**
     * Mirrors the arguments of SurfaceHolder.Callback.surfaceChanged; PlayerSurfaceView posts it
     * with the format, width and height the system reports.
     */
    final class SurfaceChanged implements PlayerEvent {
        private final SurfaceHolder mSurfaceHolder;
        private final int mFormat;
        private final int mWidth;
        private final int mHeight;

        public SurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            mSurfaceHolder = surfaceHolder;
            mFormat = format;
            mWidth = width;
            mHeight = height;
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        public int getFormat() {
            return mFormat;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }
}
